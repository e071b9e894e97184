/*
 * Wraps an existing file as an attachment that offers only its file and name. getMimeType and
 * writeBytes throw UnsupportedOperationException, and no thumbnail is offered, so callers must
 * read the content through getFile.
 */
package de.cyletix.wms.models.base;

import android.graphics.Bitmap;

import de.cyletix.wms.io.util.B1Attachment;

import java.io.File;
import java.io.OutputStream;

public class FileAttachment extends B1Attachment {


  private final File file;

  public FileAttachment(File file) {
    this.file = file;
  }

  @Override
  public String getMimeType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public void writeBytes(OutputStream out) {
    throw new UnsupportedOperationException();
  }


  @Override
  public File getFile() {
    return file;
  }

  @Override
  public Bitmap getThumbnail() {
    return null;
  }

  @Override
  public boolean supportsThumbnail() {
    return false;
  }
}
