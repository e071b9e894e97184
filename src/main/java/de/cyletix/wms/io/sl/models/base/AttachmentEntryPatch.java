/*
 * Request body whose only field is a nullable attachment entry number.
 */
package de.cyletix.wms.io.sl.models.base;

public class AttachmentEntryPatch implements RequestBody
{
    public Integer AttachmentEntry;

}
