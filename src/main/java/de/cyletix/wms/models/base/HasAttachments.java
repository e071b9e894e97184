/*
 * Lets a model report the API path under which its attachments live.
 */
package de.cyletix.wms.models.base;

public interface HasAttachments {

  String attachmentsApiPath();
}
