/*
 * Answers every ResultSet call made on a java.lang.reflect.Proxy. invoke switches on the method
 * name: it handles identity and cursor methods first, then any one-argument getter by column
 * number or label. value finds the cell in the current row and sets wasNull, which the typed
 * getters read to return null, 0 or false. number, toObject and timestamp convert the JSON
 * primitive into Java values.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;

/**
 * Forward-only, read-only ResultSet over the rows of one proxy response, each row a JSON array in
 * column order. It is a dynamic proxy: next, close, isClosed, wasNull, getMetaData, findColumn and
 * the getters for Object, String, int, long, double, boolean, Date and Timestamp (by column
 * number or label) work; every other method throws SQLFeatureNotSupportedException.
 */
class HPResultSet implements InvocationHandler {

    private final HPResultSetMetaData metaData;
    private final JsonArray rows;
    /**
     * The cursor index into rows: -1 before the first next, and rows.size() once the cursor is
     * past the end.
     */
    private int row = -1;
    /**
     * Set by every value call before any conversion, so it reflects the last cell read even when
     * the conversion then throws.
     */
    private boolean wasNull;
    private boolean closed;

    private HPResultSet(HPResultSetMetaData metaData, JsonArray rows) {
        this.metaData = metaData;
        this.rows = rows;
    }

    static ResultSet create(HPResultSetMetaData metaData, JsonArray rows) {
        // The proxy implements only ResultSet, so a cast to any other interface fails.
        return (ResultSet) Proxy.newProxyInstance(HPResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class}, new HPResultSet(metaData, rows));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
        String name = method.getName();
        int argCount = args == null ? 0 : args.length;
        switch (name) {
            case "equals":
                // Equality is identity, so two proxies over the same rows are not equal.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "HPResultSet(" + rows.size() + " rows)";
            case "next":
                checkOpen();
                // The cursor stops at rows.size() instead of growing. With 2 rows, next returns
                // true, true, false, false while row goes 0, 1, 2, 2.
                if (row < rows.size()) row++;
                return row < rows.size();
            case "close":
                // The rows are kept after closing; a later next or getter fails in checkOpen.
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "wasNull":
                return wasNull;
            case "getMetaData":
                return metaData;
            case "findColumn":
                return findColumn((String) args[0]);
        }
        // Getters with a second argument (Calendar, type) and all update methods reach this throw.
        if (argCount != 1 || !name.startsWith("get")) {
            throw new SQLFeatureNotSupportedException(name);
        }
        // A String argument is a label; any other argument is cast to Integer as a column number.
        // Unsupported one-argument getters such as getBytes still resolve the cell and fail only
        // in the default case.
        JsonElement value = value(args[0] instanceof String ? findColumn((String) args[0]) : (Integer) args[0]);
        switch (name) {
            case "getObject":
                return wasNull ? null : toObject(value.getAsJsonPrimitive());
            case "getString":
                return wasNull ? null : value.getAsString();
            case "getInt":
                // A null cell gives 0. The value goes through BigDecimal, so a numeric string like
                // "12.50" works. intValue drops the fraction, so 12.5 gives 12.
                return wasNull ? 0 : number(value).intValue();
            case "getLong":
                return wasNull ? 0L : number(value).longValue();
            case "getDouble":
                return wasNull ? 0.0 : number(value).doubleValue();
            case "getBoolean":
                // A JSON boolean is used as it is. Any other value must be numeric, and every
                // nonzero value is true: 0.0 gives false, "1" gives true, and "Y" throws from
                // number.
                return !wasNull && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : number(value).signum() != 0);
            case "getDate":
                // Date and timestamp strings both start with yyyy-MM-dd.
                return wasNull ? null : Date.valueOf(value.getAsString().substring(0, 10));
            // A bare date becomes midnight, and a T between date and time is accepted in place of
            // a space.
            case "getTimestamp":
                return wasNull ? null : timestamp(value.getAsString());
            default:
                throw new SQLFeatureNotSupportedException(name);
        }
    }

    private void checkOpen() throws SQLException {
        if (closed) throw new SQLException("Result set is closed.");
    }

    private int findColumn(String label) throws SQLException {
        // Labels are compared without regard to case, starting at column 1, and the first match
        // wins. With labels [ID, id], a lookup for id returns 1.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (label.equalsIgnoreCase(metaData.getColumnLabel(i))) return i;
        }
        throw new SQLException("No column " + label + ".");
    }

    private JsonElement value(int column) throws SQLException {
        checkOpen();
        // This fails before the first next and after next has returned false.
        if (row < 0 || row >= rows.size()) throw new SQLException("No current row.");
        JsonArray values = rows.get(row).getAsJsonArray();
        // The column is checked against this row's length, not against columnCount.
        if (column < 1 || column > values.size()) throw new SQLException("No column " + column + ".");
        JsonElement value = values.get(column - 1);
        wasNull = value.isJsonNull();
        return value;
    }

    /**
     * Numbers also come as numeric strings, e.g. decimals that a double cannot hold exactly.
     */
    private static BigDecimal number(JsonElement value) throws SQLException {
        try {
            // trim accepts padded strings such as " 42 ", and BigDecimal also parses exponent
            // forms such as 1E3.
            return new BigDecimal(value.getAsString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value);
        }
    }

    /**
     * Whole numbers become Integer or Long, other numbers Double, as a driver gives them for
     * integer and float columns.
     */
    private static Object toObject(JsonPrimitive value) throws SQLException {
        if (value.isBoolean()) return value.getAsBoolean();
        // Only JSON number primitives are converted here. A numeric string stays a String, unlike
        // in the typed getters.
        if (!value.isNumber()) return value.getAsString();
        BigDecimal number = number(value);
        try {
            // longValueExact throws for a nonzero fraction or for a value outside long; such
            // values become Double. So 7 gives Integer 7, 3000000000 gives Long, 2.5 gives Double,
            // and 2.0 gives Integer 2.
            long whole = number.longValueExact();
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        } catch (ArithmeticException e) {
            return number.doubleValue();
        }
    }

    private static Timestamp timestamp(String value) {
        String text = value.replace('T', ' ');
        // Timestamp.valueOf needs a space between date and time, so a T is replaced, and a
        // 10-character bare date gets " 00:00:00" appended.
        return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
    }
}
