package de.cyletix.wms.io.sql.util;

import de.cyletix.wms.util.Str;

import java.io.IOException;

/**
 * Wraps an underlying exception while providing information about the query
 * that triggered it.
 */
public class QueryException extends IOException {

    /**
     * @param query      The query that was being executed.
     * @param parameters The parameters that were given with the query.
     * @param cause      The exception that was thrown by the client.
     */
    public QueryException(String query, Object[] parameters, Exception cause) {
        // The message has to exist before the super call, so it is built by a static helper.
        super(makeMessage(query, parameters, cause), cause);
    }

    // -----------------------------------------------------------------------------------
    // Util:
    // -----------------------------------------------------------------------------------

    private static String makeMessage(String query, Object[] parameters, Exception exception) {
        // Example message: "SQLException: bad syntax\nWhile executing query:\nselect ?\nWith
        // parameters:\n5". The cause must not be null. Null parameters print as "null". An empty
        // parameter array adds no section.
        var sb = new StringBuilder(exception.getClass().getSimpleName());
        var msg = exception.getMessage();
        if(Str.nonempty(msg)) sb.append(": ").append(msg);
        if(query != null) sb.append("\nWhile executing query:\n").append(query);
        if(parameters != null && parameters.length > 0) {
            sb.append("\nWith parameters:");
            for(var p : parameters) sb.append('\n').append(p);
        }
        return sb.toString();
    }

}
