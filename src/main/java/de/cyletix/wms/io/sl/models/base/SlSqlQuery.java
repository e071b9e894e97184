/*
 * Request body that carries an SQL query's code and its text.
 */
package de.cyletix.wms.io.sl.models.base;

public class SlSqlQuery implements RequestBody {
    public String SqlCode;
    public String SqlText;
}
