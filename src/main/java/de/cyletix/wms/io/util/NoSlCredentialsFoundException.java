/*
 * Thrown when no APIUser/APIPass credentials are available for login.
 */
package de.cyletix.wms.io.util;

public class NoSlCredentialsFoundException extends Exception {
    public NoSlCredentialsFoundException() {
        super("No username/password for Service Layer found (APIUser / APIPass).");
    }
}
