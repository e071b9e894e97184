/*
 * Carries a column count and an array of labels, and answers label and name lookups from that
 * array. Every other metadata query returns a fixed default of null, 0 or false. Response holds an
 * instance of it as its metaData field.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import java.sql.ResultSetMetaData;

/**
 * This class implements just a small subset of SQL ResultSetMetaData.
 */
@SuppressWarnings("unused")
public class HPResultSetMetaData implements ResultSetMetaData {

    /**
     * Stored separately from the label array, and getColumnCount returns it with no check against
     * columnLabels.length.
     */
    final int columnCount;
    final String[] columnLabels;

    HPResultSetMetaData(int columnCount, String[] columnLabels) {
        this.columnCount = columnCount;
        this.columnLabels = columnLabels;
    }

    @Override
    public String getColumnLabel(int column) {
        // The column number is used as the array index as is, with no offset; a number outside the
        // array throws ArrayIndexOutOfBoundsException.
        return columnLabels[column];
    }

    @Override
    public String getColumnName(int column) {
        // Reads the same array as getColumnLabel, so name and label are always identical.
        return columnLabels[column];
    }

    // -----------------------------------------------------------------------------------
    // Remaining methods:
    // -----------------------------------------------------------------------------------

    @Override
    public String getCatalogName(int column) { return null; }

    @Override
    public String getColumnClassName(int column) { return null; }

    @Override
    public int getColumnCount() { return columnCount; }

    @Override
    public int getColumnDisplaySize(int column) { return 0; }

    /**
     * 0 equals java.sql.Types.NULL, so no real column type is reported.
     */
    @Override
    public int getColumnType(int column) { return 0; }

    @Override
    public String getColumnTypeName(int column) { return null; }

    @Override
    public int getPrecision(int column) { return 0; }

    @Override
    public int getScale(int column) { return 0; }

    @Override
    public String getSchemaName(int column) { return null; }

    @Override
    public String getTableName(int column) { return null; }

    @Override
    public boolean isAutoIncrement(int column) { return false; }

    @Override
    public boolean isCaseSensitive(int column) { return false; }

    @Override
    public boolean isCurrency(int column) { return false; }

    @Override
    public boolean isDefinitelyWritable(int column) { return false; }

    /**
     * 0 equals ResultSetMetaData.columnNoNulls.
     */
    @Override
    public int isNullable(int column) { return 0; }

    @Override
    public boolean isReadOnly(int column) { return false; }

    @Override
    public boolean isSearchable(int column) { return false; }

    @Override
    public boolean isSigned(int column) { return false; }

    @Override
    public boolean isWrapperFor(Class<?> type) { return false; }

    @Override
    public boolean isWritable(int column) { return false; }

    /**
     * Returns null for every type instead of throwing, consistent with isWrapperFor always being
     * false.
     */
    @Override
    public <T> T unwrap(Class<T> type) { return null; }

}
