/*
 * Turns a Gson parse failure into an IOException, keeping its message and underlying cause.
 */
package de.cyletix.wms.io.rest;

import com.google.gson.JsonParseException;

import java.io.IOException;

public class JsonReadException extends IOException {

    public JsonReadException(JsonParseException e) {
        super(e.getMessage(), e.getCause());
    }
}
