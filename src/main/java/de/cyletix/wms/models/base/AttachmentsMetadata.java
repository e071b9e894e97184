/*
 * Mutable holder pairing an attachment id with its file name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class AttachmentsMetadata implements Model {
    public int id;
    public String fileName;
}
