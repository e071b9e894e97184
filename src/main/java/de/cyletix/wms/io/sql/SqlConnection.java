/*
 * Runs SQL against either a jTDS SQL Server connection or a shared HPConnection, chosen once from
 * the database type. For jTDS each thread keeps its own connection and cache of prepared
 * statements in a ThreadLocal. A connection is checked with "select 1" after 10 seconds of
 * idleness and rebuilt if the check fails, and that discards the statements prepared on it. exec
 * and query wrap every failure in a QueryException and cancel the running statement first.
 */
package de.cyletix.wms.io.sql;

import android.net.TrafficStats;
import android.os.Build;

import de.cyletix.wms.io.sql.hanaproxy.HPConnection;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.ResultBuilder;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.util.Str;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.jtds.jdbc.Driver;
import net.sourceforge.jtds.jdbc.JtdsConnection;

/**
 * This class represents a connection to a SQL database.
 * It contains methods for executing or querying statements.
 * <p><br>
 * Implementation remark: each thread opens its own SQL connection,
 * which is used for all queries from that thread.
 */
class SqlConnection {

    /**
     * Only the expected size given to the identity map; it does not cap how many statements are
     * cached.
     */
    private static final int PS_CACHE_SIZE = 1024;


    /**
     * Per-thread state: the jTDS connection, the time of its last use, and the statements prepared
     * on it.
     */
    private static class ThreadLocals {

        JtdsConnection jtdsConnection;
        long lastJtdsInteraction;

        Map<String, PreparedStatement> psCache;

        long queryStartTime;

    }


    private final ThreadLocal<ThreadLocals> threadLocals = new ThreadLocal<>();

    private final Driver jtds;
    private final String jtdsUrl;
    private final Properties jtdsProps;
    private final HPConnection hanaConnection;


    /**
     * Reads all connection settings once, so later changes to db do not reach this object.
     */
    SqlConnection(Database db) {
        if (db == null)
            throw new IllegalArgumentException("Database cannot be null.");

        switch (db.getType()) {
            case MSSQL:
                jtds = new Driver();
                String host = db.getHost();
                String name = db.getName();
                // The port must parse as an integer, otherwise NumberFormatException ends
                // construction.
                jtdsUrl = String.format("jdbc:jtds:sqlserver://%s:%s/%s", host, Integer.parseInt(db.getPort()), name);
                jtdsProps = new Properties();
                jtdsProps.setProperty("appName", "COBI.wms");
                jtdsProps.setProperty("user", db.getUsername());
                jtdsProps.setProperty("password", db.getPassword());
                if (Str.nonempty(db.getDomain()))
                    jtdsProps.setProperty("domain", db.getDomain());
                jtdsProps.setProperty("loginTimeout", "15");
                jtdsProps.setProperty("socketTimeout", "45");
                // The ssl property is set only on SDK 30 or later and only when an encryption mode
                // is configured.
                if (Build.VERSION.SDK_INT >= 30 && Str.nonempty(db.getJtdsEncryption()))
                    jtdsProps.setProperty("ssl", db.getJtdsEncryption());
                hanaConnection = null;
                break;
            case HANA:
            case HP_MSSQL:
                jtds = null;
                jtdsUrl = null;
                jtdsProps = null;
                // One HPConnection serves every thread; the ThreadLocal connection fields are not
                // used for these types.
                hanaConnection = new HPConnection(db);
                break;
            default:
                throw new IllegalArgumentException("Unknown db type: " + db.getType());
        }
    }


    /**
     * Creates the thread's state on first use.
     */
    private ThreadLocals threadLocals() {
        ThreadLocals tls = threadLocals.get();
        if (tls == null) threadLocals.set(tls = new ThreadLocals());
        return tls;
    }


    private static Map<String, PreparedStatement> newPsCache() {
        return new IdentityHashMap<>(PS_CACHE_SIZE);
    }


    private Connection getConnection(ThreadLocals threadLocals) throws SQLException {
        if (jtds != null) return getJtdsConnection(threadLocals);
        else if (hanaConnection != null) return hanaConnection;
        else throw new IllegalStateException();
    }


    /**
     * The interaction time is updated on each call, including right after a new connection, so the
     * next check within 10 seconds skips the ping.
     */
    private Connection getJtdsConnection(ThreadLocals threadLocals) throws SQLException {
        long time = System.currentTimeMillis();
        JtdsConnection conn = threadLocals.jtdsConnection;
        if (conn == null || !checkJtdsConnection(conn, time, threadLocals.lastJtdsInteraction)) {
            // cached statements belong to the previous connection
            closeJtds(threadLocals);
            conn = newJtdsConnection();
            threadLocals.jtdsConnection = conn;
        }
        threadLocals.lastJtdsInteraction = time;
        return conn;
    }


    /**
     * Close errors are ignored, because the connection is being replaced anyway.
     */
    private static void closeJtds(ThreadLocals threadLocals) {
        if (threadLocals.psCache != null) {
            for (PreparedStatement ps : threadLocals.psCache.values()) {
                try { ps.close(); } catch (SQLException ignored) {}
            }
            threadLocals.psCache.clear();
        }
        if (threadLocals.jtdsConnection != null) {
            try { threadLocals.jtdsConnection.close(); } catch (SQLException ignored) {}
        }
    }


    private JtdsConnection newJtdsConnection() throws SQLException {
        // Tags this thread's network traffic with the thread id in Android's traffic statistics.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        JtdsConnection conn = (JtdsConnection)jtds.connect(jtdsUrl, jtdsProps);
        try (Statement st = conn.createStatement()) {
            // make Monday the first day of the week
            st.execute("set dateFirst 1");
        }
        return conn;
    }


    private boolean checkJtdsConnection(JtdsConnection conn, long currentTime, long lastJtdsInteraction) throws SQLException {
        if (conn.isClosed()) return false;

        long diff = currentTime - lastJtdsInteraction;
        // Example: last use at 0 ms and a call at 9000 ms trusts the connection; a call at 12000
        // ms runs the "select 1" check.
        if (diff < /*milliseconds*/10000) return true; // conn has been checked recently; don't check again

        // verify that the connection is still usable
        try (Statement st = conn.createStatement()) {
            st.execute("select 1");
        } catch (SQLException ex) {
            return false;
        }
        return true;
    }


    void exec(String update) throws QueryException {
        ThreadLocals threadLocals = threadLocals();
        // The outer catch also covers failures in getting the connection or creating the
        // statement; the inner catch cancels a statement that has already started.
        try (Statement st = getConnection(threadLocals).createStatement()) {
            try {
                startTime(threadLocals);
                st.execute(update);
                reportTime(threadLocals, update, /*isPs*/false);
            } catch (Exception ex) {
                st.cancel();
                throw ex;
            }
        } catch (Exception ex) {
            throw new QueryException(update, null, ex);
        }
    }


    <T> T query(String query, Object[] params, ResultBuilder<T> buildFromResult) throws QueryException {
        ThreadLocals threadLocals = threadLocals();
        try {
            // Prepared statements are reused per thread, so parameters from an earlier call are
            // replaced here.
            PreparedStatement ps = getPreparedStatement(threadLocals, query);

            // set parameters
            if (params != null && params.length != 0) {
                // JDBC parameters are 1-based.
                for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            }

            // execute
            try {
                startTime(threadLocals);
                ResultSet rs = ps.executeQuery();
                reportTime(threadLocals, query, /*isPs*/false);
                T result = buildFromResult.apply(rs);
                rs.close(); // close immediately to save resources
                return result;
            } catch (Exception ex) {
                // On failure the statement is cancelled but stays in the cache for the next call
                // with the same text.
                ps.cancel();
                throw ex;
            }

        } catch (Exception ex) {
            throw new QueryException(query, params, ex);
        }
    }


    private PreparedStatement getPreparedStatement(ThreadLocals threadLocals, String query) throws SQLException {
        Connection conn = getConnection(threadLocals);

        Map<String, PreparedStatement> psCache = threadLocals.psCache;
        // Two equal query strings built separately are different objects; interning maps both to
        // one instance so the identity lookup finds the cached statement.
        query = query.intern(); // the cache compares keys by identity

        PreparedStatement ps = psCache == null ? null : psCache.get(query);
        if (ps == null) {
            // The cache is created on first use.
            if (psCache == null) psCache = threadLocals.psCache = newPsCache();
            startTime(threadLocals);
            ps = conn.prepareStatement(query);
            reportTime(threadLocals, query, /*isPs*/true);
            psCache.put(query, ps);
        }

        return ps;
    }


    private void startTime(ThreadLocals threadLocals) {
    }

    private void reportTime(ThreadLocals threadLocals, String query, boolean isPs) {
    }


}
