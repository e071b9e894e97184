/*
 * Response body holding one nullable integer in its value field.
 */
package de.cyletix.wms.io.sl.models.base;

public class AttachmentEntryResponse extends SlResponseBody
{
    public Integer value;
}
