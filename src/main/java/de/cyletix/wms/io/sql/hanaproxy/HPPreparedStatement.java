/*
 * Holds one SQL text and a list of positional parameters, and sends both through the owning
 * connection when executed. Values are bound through the two-argument setObject, which stores each
 * one at its 1-based index in a list padded with nulls. execute passes the query and that list to
 * connection.run and keeps what comes back in the inherited resultSet field. executeQuery builds
 * on execute and reports a missing result set as an SQLException. Every other setter, as well as
 * batching, updates and metadata, throws UnsupportedOperationException, so every value must go
 * through setObject(int, Object).
 */
package de.cyletix.wms.io.sql.hanaproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings({"unused", "RedundantThrows", "SqlNoDataSourceInspection"})
class HPPreparedStatement extends HPStatement implements PreparedStatement {

    // Fixed at construction and sent unchanged on every execute, so one instance can be run
    // repeatedly with different bound values.
    private final String query;
    // Stays null until the first setObject, and null is what run receives when nothing was bound.
    // Bound values persist between executions until they are overwritten.
    private List<Object> parameters;

    // -----------------------------------------------------------------------------------

    HPPreparedStatement(HPConnection connection, String query) {
        // The connection goes to the superclass; execute later calls run on the inherited
        // connection field.
        super(connection);
        this.query = query;
    }

    // -----------------------------------------------------------------------------------

    @Override
    public boolean execute() throws SQLException {
        try {
            // run gets the current parameter list as it stands, and its result replaces any
            // earlier resultSet. The method returns true only when run produced a non-null result.
            resultSet = connection.run(query, parameters);
            return resultSet != null;
        } catch (IOException e) {
            // Wraps the I/O failure with the IOException as its cause, so callers only have to
            // handle the JDBC checked exception type.
            throw new SQLException(e);
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Relies on execute having just stored resultSet. A null from run becomes this
        // SQLException instead of a null return.
        if(!execute()) throw new SQLException("Query didn't return a result set.");
        return resultSet;
    }

    // Only this overload stores a value; the typed setters and the overloads that take an SQL type
    // all throw.
    @Override
    public void setObject(int index, Object value) {
        // JDBC indexes start at 1, so the list is first padded with nulls up to index and then
        // slot index-1 is set. Example: on an empty list, setObject(3, x) pads to [null, null,
        // null] and sets slot 2, giving [null, null, x]. A later setObject(1, y) adds nothing and
        // sets slot 0. Index 0 or below skips the padding, and set(-1) throws
        // IndexOutOfBoundsException.
        if(parameters == null) parameters = new ArrayList<>();
        while(parameters.size() < index) parameters.add(null);
        parameters.set(index - 1, value);
    }

    // -----------------------------------------------------------------------------------
    // Unimplemented:
    // -----------------------------------------------------------------------------------

    @Override
    public int executeUpdate() {
        // Statements that return no rows have to go through execute, whose false result means run
        // returned null.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNull(int i, int i1) {
        // A SQL null can still be bound with setObject(i, null), which stores null in the list.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBoolean(int i, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setByte(int i, byte b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setShort(int i, short i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInt(int i, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLong(int i, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFloat(int i, float v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDouble(int i, double v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBigDecimal(int i, BigDecimal bigDecimal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setString(int i, String s) {
        // Strings are bound with setObject(i, s) instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBytes(int i, byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDate(int i, Date date) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTime(int i, Time time) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimestamp(int i, Timestamp timestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAsciiStream(int i, InputStream inputStream, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int i, InputStream inputStream, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinaryStream(int i, InputStream inputStream, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearParameters() {
        // Because this throws, clearing means overwriting each slot; re-running the statement
        // otherwise sends the values bound before.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setObject(int i, Object o, int i1) {
        // The target SQL type cannot be supplied; values are passed to run as plain objects.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addBatch() {
        // Each execute makes exactly one run call, and there is no batch to queue into.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCharacterStream(int i, Reader reader, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRef(int i, Ref ref) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBlob(int i, Blob blob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setClob(int i, Clob clob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setArray(int i, Array array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Column information has to come from the result set that execute returns.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDate(int i, Date date, Calendar calendar) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTime(int i, Time time, Calendar calendar) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimestamp(int i, Timestamp timestamp, Calendar calendar) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNull(int i, int i1, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setURL(int i, URL url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        // The list size only shows the highest index bound so far, not how many placeholders the
        // query has.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRowId(int i, RowId rowId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNString(int i, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNCharacterStream(int i, Reader reader, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNClob(int i, NClob nClob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setClob(int i, Reader reader, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBlob(int i, InputStream inputStream, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNClob(int i, Reader reader, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSQLXML(int i, SQLXML sqlxml) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setObject(int i, Object o, int i1, int i2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAsciiStream(int i, InputStream inputStream, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinaryStream(int i, InputStream inputStream, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCharacterStream(int i, Reader reader, long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAsciiStream(int i, InputStream inputStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinaryStream(int i, InputStream inputStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCharacterStream(int i, Reader reader) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNCharacterStream(int i, Reader reader) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setClob(int i, Reader reader) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBlob(int i, InputStream inputStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNClob(int i, Reader reader) {
        throw new UnsupportedOperationException();
    }

}
