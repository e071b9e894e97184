/*
 * Response body for a login: session ID, session timeout and version string.
 */
package de.cyletix.wms.io.sl.models.base;

public class LoginResponse extends SlResponseBody
{
    public String SessionId;
    public int SessionTimeout;
    public String Version;

}
