/*
 * Error object whose message may arrive as plain text or as a map with a value entry; getMessage
 * flattens both to one trimmed string.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.Map;

/// Error object from SAP.
public class SlError implements Model
{
    /**
     * Default that stays in place when the payload carries no code.
     */
    public String code = "(no error code)";
    private Object message;

    /// Always provide string message, even when nested
    public String getMessage()
    {
        if(message instanceof Map)
        {
            String value = (String) ((Map<?, ?>) message).get("value");
            return value != null ? value.trim() : "(no error message)";
        }
        if(message instanceof String)
        {
            return ((String) message).trim();
        }
        // Null or any other type yields the placeholder text.
        return "(no error message)";
    }
}
