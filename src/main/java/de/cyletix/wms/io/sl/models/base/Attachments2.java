/*
 * Response body for an attachment record: an absolute entry number plus a list of lines, each
 * describing one file by name, extension, source path, free text and date.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.Date;
import java.util.List;

public class Attachments2 extends SlResponseBody
{
    public int AbsoluteEntry;

    public List<Line> Attachments2_Lines;

    public static class Line implements Model
    {
        public Date AttachmentsDate;
        public String FileExtension;
        public String FileName;
        public String FreeText;
        public String Override;
        public String SourcePath;
    }


}
