/*
 * Reads the status, the gzip flag and the right body stream from an HttpURLConnection, then
 * returns buffered or decompressing readers over that stream.
 */
package de.cyletix.wms.io.rest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Wraps the input stream of an http response to transparently provide
 * decompression of zipped responses.
 */
public class HttpStreamResponse {

    public final int statusCode;
    private final boolean gzip;
    private final InputStream inputStream;

    public HttpStreamResponse(HttpURLConnection connection) throws IOException {
        this.statusCode = connection.getResponseCode();
        // Decompression is enabled only for an exact "gzip" Content-Encoding; a missing header
        // gives null, so the body is read as plain bytes.
        this.gzip = "gzip".equals(connection.getContentEncoding());
        // HttpURLConnection throws from getInputStream for error codes, so 4xx and 5xx bodies are
        // read from the error stream instead.
        if (400 <= statusCode && statusCode <= 599) {
            this.inputStream = connection.getErrorStream();
        } else {
            this.inputStream = connection.getInputStream();
        }
    }

    /**
     * Each call puts a new wrapper around the same underlying stream, and GZIPInputStream reads
     * the gzip header as soon as it is constructed.
     */
    public InputStream getInputStream() throws IOException {
        return gzip
                ? new GZIPInputStream(this.inputStream, 8192)
                : new BufferedInputStream(this.inputStream);
    }

    public Reader getInputReader() throws IOException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }
}
