/*
 * Wraps one SqlConnection for one Database and adds helpers on top of it. Each query string is
 * first rewritten by SqlUtil.parseCustomSyntax for the database type. The result is built from the
 * ResultSet by a ResultBuilder. The helpers add a read-through cache and background execution
 * through Async. makeObject, makeObjectOrNull and makeObjectList are the builders that subclasses
 * use for one-row, optional-row and many-row results.
 */
package de.cyletix.wms.io.sql;

import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.ResultBuilder;
import de.cyletix.wms.io.sql.util.RowIterator;
import de.cyletix.wms.io.sql.util.SqlUtil;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.async.CacheGetter;
import de.cyletix.wms.util.async.CacheSetter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqlClient {

    private final SqlConnection sqlConn;

    public final Database database;


    /**
     * Package-private; clients are made through subclasses such as MasterDbClient.
     */
    SqlClient(Database db) {
        database = db;
        sqlConn = new SqlConnection(db);
    }


    /**
     * Runs a script with no result after the custom syntax has been rewritten.
     */
    public void exec(String script) throws QueryException {
        sqlConn.exec(SqlUtil.parseCustomSyntax(database.getType(), script));
    }


    <T> T query(String query, Object[] params, ResultBuilder<T> buildFromResult) throws QueryException {
        String q = SqlUtil.parseCustomSyntax(database.getType(), query);
        return sqlConn.query(q, params, buildFromResult);
    }

    public <T> T query(String query, Object... params) throws QueryException {
        // Returns the first column of the first row, or null when there are no rows; the cast is
        // unchecked, so a wrong T fails only where the caller uses the value.
        return query(query, params, rs -> rs.next() ? (T) rs.getObject(1) : null);
    }

    /**
     * A non-null cached value skips the database entirely. Null results are never stored, so an
     * empty lookup is queried again on each call.
     */
    public <T, C extends Exception> T query(String query, Object[] params, ResultBuilder<T> buildFromResult, CacheGetter<T, C> getFromCache, CacheSetter<T> setToCache) throws QueryException, C {
        if (getFromCache != null) {
            T cached = getFromCache.get();
            if (cached != null) return cached;
        }
        T res = query(query, params, buildFromResult);
        if (setToCache != null && res != null) setToCache.set(res);
        return res;
    }

    /**
     * Hands every row to the iterator in order; the result is always null.
     */
    public void iterate(String query, Object[] params, RowIterator iterator) throws QueryException {
        query(query, params, rs -> {
            while (rs.next()) iterator.apply(rs);
            return null;
        });
    }


    <T> AsyncHandle<T> query(String query, Object[] params, ResultBuilder<T> buildFromResult, ResultHandler<T> onSuccess, ExceptionHandler onError) {
        // Runs the blocking query on a background task and delivers the result or the exception to
        // the handlers.
        return Async.run(() -> query(query, params, buildFromResult), onSuccess, onError);
    }

    <T, C extends Exception> AsyncHandle<T> query(String query, Object[] params, ResultBuilder<T> buildFromResult, CacheGetter<T, C> getFromCache, CacheSetter<T> setToCache, ResultHandler<T> onSuccess, ExceptionHandler onError) throws C {
        return Async.run(() -> query(query, params, buildFromResult), getFromCache, setToCache, onSuccess, onError);
    }


    <T> T makeObject(ResultSet rs, ResultBuilder<T> buildFromResult) throws SQLException {
        // Builds from the first row only; no row throws, which the query wrapper turns into a
        // QueryException.
        if (!rs.next()) throw new SQLException("No rows returned.");
        else return buildFromResult.apply(rs);
    }

    <T> T makeObjectOrNull(ResultSet rs, ResultBuilder<T> buildFromResult) throws SQLException {
        if (rs.next()) return buildFromResult.apply(rs);
        else return null;
    }

    <T> List<T> makeObjectList(ResultSet rs, ResultBuilder<T> buildFromResult) throws SQLException {
        // Reads every row; rows for which the builder returns null are skipped, so the list can be
        // shorter than the result.
        List<T> list = new ArrayList<>();
        while (rs.next()) {
            T res = buildFromResult.apply(rs);
            if (res != null) list.add(res);
        }
        return list;
    }

}
