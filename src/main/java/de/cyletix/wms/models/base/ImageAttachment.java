/*
 * Wraps an image file as a JPEG attachment. writeBytes re-encodes a downsampled decode into the
 * stream, and getThumbnail builds a square preview of THUMB_SIZE pixels. Both decode from the
 * absolute path captured in the constructor.
 */
package de.cyletix.wms.models.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import de.cyletix.wms.io.util.B1Attachment;

import java.io.File;
import java.io.OutputStream;

public final class ImageAttachment extends B1Attachment {

  public static final int THUMB_SIZE = 100;

  public final File file;
  private final String filePath;
  public final String name;

  public ImageAttachment(File file, String name) {
    this.file = file;
    this.name = name;
    this.filePath = file.getAbsolutePath();
  }

  @Override
  public void writeBytes(OutputStream out) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A sample size of 2 decodes at half width and half height before compressing at JPEG quality
    // 80.
    options.inSampleSize = 2;
    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
  }

  @Override
  public Bitmap getThumbnail() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass only reads the dimensions into options without allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);
    options.inJustDecodeBounds = false;

    int maxImageSize = THUMB_SIZE * 2;
    if (options.outWidth > maxImageSize || options.outHeight > maxImageSize) {
      int width = options.outWidth;
      int height = options.outHeight;
      int divider = 2;
      // Doubles until both divided sides fit within 200; for a 1000 by 600 image, 500 and 250
      // still exceed it, so divider stops at 8, giving 125 by 75.
      while (width / divider > maxImageSize || height / divider > maxImageSize)
        divider *= 2;
      options.inSampleSize = divider;
    }

    Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

    // Crops and scales the decoded bitmap to a THUMB_SIZE square.
    return ThumbnailUtils.extractThumbnail(bmp, THUMB_SIZE, THUMB_SIZE);
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public String getMimeType() {
    return "image/jpeg";
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean supportsThumbnail() {
    return true;
  }
}
