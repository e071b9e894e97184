/*
 * IOException that carries the error code, with a message combining the code, the error text and
 * the user name given at construction.
 */
package de.cyletix.wms.io.sl.util;

import de.cyletix.wms.io.sl.models.base.SlError;

import java.io.IOException;

public class ErrorResponseException extends IOException {

    private final String code;
    private final String message;

    public ErrorResponseException(SlError error, String user) {
        this.code = error.code;
        this.message = "Service Layer error " + code + ": " + error.getMessage() + " (User: " + user + ")";
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
