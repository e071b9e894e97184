package de.cyletix.wms.io.sql.util;

import de.cyletix.wms.util.Fn;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a result set to a value of type T.
 */
public interface ResultBuilder<T> extends Fn.Mapper<ResultSet, T, SQLException> { }
