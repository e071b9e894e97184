/*
 * Data holder for a pdn document being put together: the partner, its new lines and attachments,
 * and the document, lines and text lines it is based on, all as public fields with no behaviour.
 */
package de.cyletix.wms.models.pdn;

import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.util.Model;

import java.util.List;

public class PdnDraft implements Model {
    public BusinessPartner businessPartner;
    public List<PdnLine> lines;
    public List<B1Attachment> attachments;

    public Document baseDoc;
    public List<? extends Line<?>> baseLines;
    public List<TextLine> textLines;
}
