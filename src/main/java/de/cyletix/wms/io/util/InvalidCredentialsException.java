/*
 * IOException for a failed login whose message names the user, and, with an SlError, adds its code
 * and message on separate lines.
 */
package de.cyletix.wms.io.util;

import de.cyletix.wms.io.sl.models.base.SlError;

import java.io.IOException;

public class InvalidCredentialsException extends IOException {
    public InvalidCredentialsException(String username) {
        super("Login failed for user: " + username);
    }


    public InvalidCredentialsException(String username, SlError error) {
        super("Login failed for user: " + username + "\nCode: " + error.code + "\nMessage: " + error.getMessage());
    }
}
