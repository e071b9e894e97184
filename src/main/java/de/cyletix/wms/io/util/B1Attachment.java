/*
 * Abstract attachment: subclasses supply the content, name, file and a thumbnail, while
 * getThumbnail(handler) delivers the thumbnail. It gives a cached bitmap at once, null when
 * thumbnails are unsupported, or else runs the abstract getThumbnail through Async.run and caches
 * the result.
 */
package de.cyletix.wms.io.util;

import android.graphics.Bitmap;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.RunnableWithResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public abstract class B1Attachment implements Model {

    public abstract String getMimeType();
    public abstract void writeBytes(OutputStream writeTo) throws IOException;
    public abstract String getName();
    public abstract File getFile();
    public abstract Bitmap getThumbnail();
    public abstract boolean supportsThumbnail();

    /**
     * Transient, so Java serialization leaves it out.
     */
    private transient Bitmap cachedThumbnail;
    public void getThumbnail(ResultHandler<Bitmap> handler) {
        if (cachedThumbnail != null)
            handler.run(cachedThumbnail);
        else if (!supportsThumbnail())
            handler.run(null);
        else
            Async.run((RunnableWithResult<Bitmap, ?>) this::getThumbnail,
                    thumb -> {
                        cachedThumbnail = thumb;
                        // Passes 30000/2 with a task that drops the cache, so a later request
                        // loads the thumbnail again.
                        Async.runOnMainLoop(30000/2, () -> cachedThumbnail = null);

                        handler.run(thumb);
                    },
                    null);
    }
}
