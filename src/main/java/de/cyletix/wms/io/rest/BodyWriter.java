/*
 * Callback that streams a request body into an HTTP connection's output.
 */
package de.cyletix.wms.io.rest;

import java.io.IOException;
import java.io.OutputStream;

public interface BodyWriter {
    void write(OutputStream outputStream) throws IOException;
}
