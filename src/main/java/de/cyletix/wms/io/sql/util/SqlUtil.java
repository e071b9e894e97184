/*
 * Static helpers for SQL code: a case-insensitive search for a column label in a result set, and a
 * rewrite of portable placeholder tokens into MSSQL or HANA syntax.
 */
package de.cyletix.wms.io.sql.util;

import de.cyletix.wms.models.settings.Database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class SqlUtil {

    /**
     * Each pattern matches its token literally and is compiled only once.
     */
    private static final Pattern fnPattern       = Pattern.compile("%f%");
    private static final Pattern parPattern      = Pattern.compile("%p%");
    private static final Pattern varPattern      = Pattern.compile("%v%");
    private static final Pattern tempTablePattern= Pattern.compile("%t%");
    private static final Pattern execPattern     = Pattern.compile("%exec%");
    private static final Pattern paramsBeginPattern = Pattern.compile("%pb%");
    private static final Pattern paramsEndPattern = Pattern.compile("%pe%");

    // -----------------------------------------------------------------------------------

    public static boolean hasColumn(ResultSet row, String columnName) throws SQLException {
        var metaData = row.getMetaData();
        int nCols = metaData.getColumnCount();
        // JDBC columns run from 1 to the column count. Labels, not names, are compared, ignoring
        // case.
        for(int i = 1; i <= nCols; i++) {
            if(metaData.getColumnLabel(i).equalsIgnoreCase(columnName)) return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------

    /**
     * The database XML imports use a slightly modified syntax allowing code to be written
     * that is compatible with MSSQL and HANA without modification.  We achieve this by having special
     * escaped patterns that, upon importing the XML, are replaced with sensible equivalents
     * for the given SQL dbms.
     */
    public static String parseCustomSyntax(Database.Type type, String code) {
        // No replacement text contains a percent sign, so no step can create a token for a later
        // step. Example: "%exec% %f%calc(%v%x)" becomes "exec dbo.calc(@x)" for MSSQL and "call
        // calc(:x)" for HANA.
        switch(type) {
            case MSSQL, HP_MSSQL -> {
                code = fnPattern.matcher(code).replaceAll("dbo.");
                code = parPattern.matcher(code).replaceAll("@");
                code = varPattern.matcher(code).replaceAll("@");
                code = tempTablePattern.matcher(code).replaceAll("#");
                code = execPattern.matcher(code).replaceAll("exec");
                // MSSQL drops the %pb% and %pe% markers, leaving procedure parameters bare.
                code = paramsBeginPattern.matcher(code).replaceAll("");
                code = paramsEndPattern.matcher(code).replaceAll("");
            }
            case HANA -> {
                code = fnPattern.matcher(code).replaceAll("");
                code = parPattern.matcher(code).replaceAll("");
                code = varPattern.matcher(code).replaceAll(":");
                code = tempTablePattern.matcher(code).replaceAll(":");
                code = execPattern.matcher(code).replaceAll("call");
                // HANA turns those markers into parentheses, so "%pb%a int%pe%" becomes "(a int)".
                code = paramsBeginPattern.matcher(code).replaceAll("(");
                code = paramsEndPattern.matcher(code).replaceAll(")");
            }
            // Any other Database.Type has no mapping and is rejected.
            default -> throw new IllegalArgumentException("Unrecognized db type: " + type);
        }
        return code;
    }

}
