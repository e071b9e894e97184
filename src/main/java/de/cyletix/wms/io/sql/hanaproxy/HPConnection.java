/*
 * Implements a JDBC Connection that runs each SQL statement as one JSON POST to the proxy's query
 * path and turns the answer into a ResultSet. HPStatement and HPPreparedStatement, which are
 * created here, call run. run copies the login values of the Database into a Request, sends it
 * through the RestClient base, turns a failed answer into an SQLException and hands the rows to
 * HPResultSet.create together with an HPResultSetMetaData. Apart from the closed flag, nothing is
 * kept between requests. Transactions, metadata and most other Connection features throw
 * SQLFeatureNotSupportedException.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.cyletix.wms.io.rest.HttpStreamResponse;
import de.cyletix.wms.io.rest.RestClient;
import de.cyletix.wms.models.settings.Database;

import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection to a database behind the HANA proxy. Each statement is one HTTP request:
 * POST http://hanaProxyHost:hanaProxyPort/query with a Request as JSON body. The answer is a
 * Response as JSON, with the rows beside it:
 * {"success": true, "hasResultSet": true, "errorMessage": null,
 *  "metaData": {"columnCount": 2, "columnLabels": ["a", "b"]}, "rows": [[1, "x"], [2, null]]}.
 * Values are JSON numbers, strings, booleans or null; dates are strings "yyyy-MM-dd" and
 * timestamps "yyyy-MM-dd HH:mm:ss". A failed statement gives "success": false and its
 * errorMessage. The connection is stateless and may be used by several threads.
 */
@SuppressWarnings("RedundantThrows")
public class HPConnection extends RestClient implements Connection {

    /**
     * Handed to the RestClient base in the constructor and used by run to map the answer. The date
     * format governs how java.util.Date values are written. Disabling HTML escaping keeps
     * characters such as <, >, = and ' in SQL text as plain characters in the JSON instead of
     * unicode escapes.
     */
    private static final Gson ProxyGson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .disableHtmlEscaping()
            .create();

    /**
     * Gives both the proxy address and the login values of the target database. The address is
     * read once, in the constructor. The login values are read again on every run, so later
     * changes to db reach the target login but not the proxy address.
     */
    private final Database db;
    /**
     * Only close sets this flag and only isClosed reports it; closing sends nothing to the proxy.
     */
    private boolean closed;

    public HPConnection(Database db) {
        super("http://" + db.hanaProxyHost + ":" + db.hanaProxyPort, ProxyGson);
        this.db = db;
    }

    /**
     * Runs one statement with its positional parameters (null for none). Returns null when the
     * statement gave no result set. A database error is thrown as SQLException, a transport error
     * as IOException.
     */
    ResultSet run(String query, List<Object> parameters) throws IOException, SQLException {
        // Every request carries the complete login and the SQL text, because nothing in a request
        // refers to an earlier one.
        Request request = new Request();
        request.host = db.getHost();
        request.port = db.getPort();
        request.schema = db.getName();
        request.user = db.getUsername();
        request.password = db.getPassword();
        request.query = query;
        request.parameters = parameters;
        // This is true only for HP_MSSQL; both HANA and plain MSSQL send false.
        request.mssql = db.getType() == Database.Type.HP_MSSQL;

        HttpStreamResponse http = request(POST, "query", null, "application/json", jsonBodyWriter(request));
        JsonObject body;
        // Try-with-resources closes the reader even when parsing fails, and it is closed before
        // the body is inspected.
        try (Reader reader = http.getInputReader()) {
            body = readJsonBody(reader, JsonObject.class);
        }
        // The HTTP status is not checked on its own. A body that parses is read as a Response
        // whatever the status, and only a null body becomes an IOException that quotes the status
        // code.
        if (body == null) {
            throw new IOException("HANA proxy returned HTTP status " + http.statusCode + " without a body.");
        }
        // The same JsonObject is mapped into Response for the flags and the metadata. The rows are
        // taken from the raw body further down, so each row stays a JsonArray of untyped JSON
        // values.
        Response response = ProxyGson.fromJson(body, Response.class);
        if (!response.success) {
            // A null errorMessage gives an SQLException with a null message.
            throw new SQLException(response.errorMessage);
        }
        if (!response.hasResultSet) {
            // HPStatement.execute turns this null into false.
            return null;
        }
        // JDBC numbers columns from 1, and HPResultSetMetaData indexes its labels with that number.
        int columnCount = response.metaData.columnCount;
        String[] labels = new String[columnCount + 1];
        // Copies the labels into slots 1 to columnCount and leaves slot 0 null. For example,
        // columnCount 2 with labels [a, b] gives [null, a, b]. A labels array shorter than
        // columnCount makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(response.metaData.columnLabels, 0, labels, 1, columnCount);
        JsonElement rows = body.get("rows");
        // A missing rows field, or one that is not an array, gives an empty result set instead of
        // an error. An answer with zero rows and one without rows therefore look the same.
        return HPResultSet.create(new HPResultSetMetaData(columnCount, labels),
                rows != null && rows.isJsonArray() ? rows.getAsJsonArray() : new JsonArray());
    }

    @Override
    public Statement createStatement() throws SQLException {
        // A new statement is made on every call; all of them share this connection and send
        // through run.
        return new HPStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new HPPreparedStatement(this, sql);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean getAutoCommit() {
        // Every statement is committed by the proxy on its own.
        return true;
    }

    @Override
    public String getSchema() {
        // This is the database name, the same value that run sends as the schema.
        return db.getName();
    }

    @Override
    public SQLWarning getWarnings() {
        // Warnings are never collected, so this is always null.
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
        // This throws for every type, HPConnection included, because the connection wraps no other
        // Connection.
        throw new SQLException("Not a wrapper.");
    }

    // -----------------------------------------------------------------------------------
    // Unsupported:
    // -----------------------------------------------------------------------------------

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Like the other methods below, this throws without contacting the proxy.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit cannot be switched off, which matches the fixed true from getAutoCommit;
        // commit and rollback below throw as well.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void commit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getCatalog() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // isValid throws too, so code that checks connections with it gets
        // SQLFeatureNotSupportedException instead of a boolean.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The client info setters throw SQLClientInfoException instead, since their signatures
        // declare only that type.
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // The schema can only come from the name in db, as getSchema shows.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
