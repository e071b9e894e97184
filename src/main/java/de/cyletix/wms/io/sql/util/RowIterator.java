/*
 * Single-method callback taking a ResultSet; it may throw SQLException.
 */
package de.cyletix.wms.io.sql.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowIterator {
    void apply(ResultSet row) throws SQLException;
}
