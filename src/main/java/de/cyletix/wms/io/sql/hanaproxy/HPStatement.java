/*
 * Passes each SQL text to run on the connection with no parameters and keeps the result in
 * resultSet, which getResultSet and executeQuery return. execute turns a transport IOException
 * into SQLException, so callers see only SQLException. close and getMoreResults drop the stored
 * result set without closing it. Apart from the result accessors and close, the Statement methods
 * throw SQLFeatureNotSupportedException, most of them without touching any state.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement whose SQL is sent to the HANA proxy through connection.run, one request per
 * execution. Only execute, executeQuery, the result accessors and close do work; every other
 * method throws SQLFeatureNotSupportedException.
 */
@SuppressWarnings("RedundantThrows")
class HPStatement implements Statement {

    /**
     * getConnection returns this connection, and every execution goes through it.
     */
    final HPConnection connection;
    // The result of the last execution, or null when it returned no rows.
    ResultSet resultSet;
    /**
     * Only close sets this flag and only isClosed reports it.
     */
    private boolean closed;

    HPStatement(HPConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            // A null parameter list marks a statement without placeholders. Each execution
            // replaces resultSet. When run throws, the assignment never happens and the previous
            // result set stays.
            resultSet = connection.run(sql, null);
            return resultSet != null;
        } catch (IOException e) {
            // The IOException is kept as the cause, so its message, including any HTTP status
            // text, stays readable.
            throw new SQLException(e);
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // When this throws, the proxy has already executed the statement successfully, so the
        // statement's effects are not undone.
        if (!execute(sql)) throw new SQLException("Query didn't return a result set.");
        return resultSet;
    }

    @Override
    public ResultSet getResultSet() {
        // This is null after a statement without rows, after getMoreResults and after close.
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        // The proxy reports no update counts.
        return -1;
    }

    @Override
    public boolean getMoreResults() {
        // A statement yields at most one result set, so this call moves past it. Returning false
        // while getUpdateCount gives -1 tells JDBC callers that no results remain.
        resultSet = null;
        return false;
    }

    @Override
    public void cancel() {
        // Each execution is a single request that has ended when this can be called, so there is
        // nothing left to cancel.
    }

    @Override
    public void close() {
        closed = true;
        // The result set is dropped but not closed, so a caller that still holds it can keep
        // reading its rows.
        resultSet = null;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        // This throws for every type, HPStatement included.
        throw new SQLException("Not a wrapper.");
    }

    // -----------------------------------------------------------------------------------
    // Unsupported:
    // -----------------------------------------------------------------------------------

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Statements without rows run through execute(String) instead.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxRows() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // Batches are not supported, so each statement has to be executed on its own, one request
        // each.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // Only the getMoreResults without arguments is supported.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
