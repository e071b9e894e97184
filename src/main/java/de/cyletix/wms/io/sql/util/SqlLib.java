/*
 * Installs database functions, procedures and views described by XML raw resources, then records
 * the app version and active profile in two helper views. initOrUpdate reads those views and skips
 * the work unless forced or the stored version or profile differs. Otherwise it walks the XML tree
 * in document order. Each element is filtered by optional profile, lang and minSboVersion
 * attributes. A matching element runs SQL, descends into when or case branches, pulls in another
 * resource by field name, or creates or alters an object after checking the catalog with a
 * dialect-specific query. The database name and type, captured once in the constructor, decide
 * every dialect choice.
 */
package de.cyletix.wms.io.sql.util;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.Version;
import de.cyletix.wms.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Methods for installing objects from the sql-library.
 * The functions/procedures/views are specified in SQL XML resources. These are parsed, and the
 * objects in the database are created if missing, or updated when the app version or profile changed.
 */
public class SqlLib {

    /**
     * Every existence check and every DDL statement goes through this client.
     */
    private final SqlClient client;
    /**
     * Raw resource id of the root XML library that initOrUpdate applies.
     */
    private final int id;
    /**
     * Used as schema_name in the HANA catalog lookups.
     */
    private final String dbName;
    private final Database.Type dbType;

    // -----------------------------------------------------------------------------------

    public SqlLib(SqlClient client, int id) {
        this.client = client;
        this.id = id;
        // Locale.ROOT keeps upper-casing independent of the device locale, so letters such as i
        // map the same everywhere.
        dbName = client.database.getName().toUpperCase(Locale.ROOT);
        dbType = client.database.getType();
    }

    // -----------------------------------------------------------------------------------
    // Public:
    // -----------------------------------------------------------------------------------

    /**
     * Creates the sqllib version and profile views and
     * installs/updates all views in the sqllib if needed.
     */
    public void initOrUpdate(boolean force) throws QueryException {
        var appVersionStr = App.getVersion();
        var appVersion = new Version(appVersionStr);

        Version dbVersion;
        // When the version view is missing, dbVersion stays null, and that alone forces a full
        // update below.
        if(hasView("cw40__version")) {
            dbVersion = new Version(client.query("select version from cw40__version"));
        }
        else dbVersion = null;

        Profile dbProfile;
        // When the profile view is missing, the database counts as using Profile.DEFAULT, so a
        // DEFAULT app profile does not trigger an update by itself.
        if(hasView("cw40__profile")) {
            dbProfile = Profile.parse(client.query("select profile from cw40__profile"));
        }
        else dbProfile = Profile.DEFAULT;

        // Returns early only when not forced, a version was stored, Version.compareTo puts the app
        // version at or below it, and the active profile is the same enum constant as the stored
        // one. Any single mismatch falls through to a full reinstall.
        if(!force && dbVersion != null && appVersion.compareTo(dbVersion) <= 0 && Profile.prof == dbProfile) {
            return;
        }

        // Forced, or something doesn't match: update the sql lib
        applySqlLibNodes(getSqlLibNodes(id));

        // The marker views are written only after every library node has applied. If applying
        // throws, they keep their old values and the next start tries again.
        updateView("cw40__version", versionViewBody(appVersionStr));
        updateView("cw40__profile", profileViewBody(Profile.prof.name()));
    }

    // -----------------------------------------------------------------------------------
    // Versions, profiles, and XML:
    // -----------------------------------------------------------------------------------

    private String versionViewBody(String version) {
        // The version is placed between single quotes with no escaping, so it must not contain a
        // quote character.
        return switch(dbType) {
            // HANA requires a "from" clause
            case MSSQL, HP_MSSQL -> "select '" + version + "' as version";
            case HANA -> "select '" + version + "' as version from dummy";
            // A Database.Type other than the three handled ones cannot produce a view body and
            // raises a RuntimeException.
            default -> throw unknownDbTypeException();
        };
    }

    private String profileViewBody(String profile) {
        return switch(dbType) {
            case MSSQL, HP_MSSQL -> "select '" + profile + "' as profile";
            case HANA -> "select '" + profile + "' as profile from dummy";
            default -> throw unknownDbTypeException();
        };
    }

    private NodeList getSqlLibNodes(int id) {
        // try-with-resources closes the raw stream even when parsing fails.
        try(var is = App.app.getResources().openRawResource(id)) {
            var doc = Xml.streamToDocument(is);
            // A null document from Xml.streamToDocument is reported with the resource id.
            if(doc == null) throw new IllegalArgumentException("Couldn't find sqlLib resource: " + id);
            // Only the root element's direct children are returned; the root tag itself is never
            // checked.
            return doc.getDocumentElement().getChildNodes();
        } catch (IOException e) {
            // The I/O failure is rethrown unchecked, so it escapes the onFail handling, which only
            // catches QueryException.
            throw new RuntimeException("IOException while reading sql lib: " + id, e);
        }
    }

    private NodeList getSqlLibNodes(String name) {
        int id;
        try {
            // Resolves an R.raw field by name through reflection; for example, include id="foo"
            // loads R.raw.foo. An unknown name turns NoSuchFieldException into a RuntimeException.
            id = R.raw.class.getDeclaredField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return getSqlLibNodes(id);
    }

    // -----------------------------------------------------------------------------------
    // Parsing XML:
    // -----------------------------------------------------------------------------------

    private void applySqlLibNodes(NodeList nodes) throws QueryException {
        // Text and comment nodes between commands are skipped, and each element runs in document
        // order only when its conditions match. That is why when, case and include need no
        // condition check of their own in applySqlLibCommand.
        for(int i = 0; i < nodes.getLength(); i++) {
            var node = nodes.item(i);
            if(!(node instanceof Element)) continue;

            var elem = (Element) node;
            if(elementConditionsMatch(elem)) applySqlLibCommand(elem);
        }
    }

    private void applySqlLibCommand(Element elem) throws QueryException {
        String tag = elem.getTagName();
        String name = elem.getAttribute("name");
        // DOM getAttribute returns an empty string for a missing attribute, so a function without
        // params gets an empty "()" list.
        String params = Util.ifNull(elem.getAttribute("params"), "");
        String type = elem.getAttribute("returns");
        String onFail = elem.getAttribute("onFail");
        try {
            switch(tag) {
                case "exec" -> client.exec(getCommandBody(elem));
                // Conditions were already checked by applySqlLibNodes, so a when element only
                // needs to apply its children.
                case "when" -> applySqlLibNodes(elem.getChildNodes());
                case "case" -> applyCaseBranches(elem.getChildNodes());
                case "function" -> updateFunction(name, params, type, getCommandBody(elem));
                case "procedure" -> updateProcedure(name, params, getCommandBody(elem));
                case "view" -> updateView(name, getCommandBody(elem));
                case "include" -> includeLib(elem.getAttribute("id"));
                // Unknown tags throw RuntimeException, which onFail="ignore" does not suppress.
                default ->  { throw new RuntimeException("Unknown SQL-lib command: " + tag); }
            }
        } catch(QueryException e) {
            // Only a QueryException is swallowed, and only when onFail is exactly "ignore". On a
            // container such as when or include, one failing child stops the rest of that
            // container and the failure is then ignored as a whole.
            if(onFail == null || !onFail.equals("ignore")) throw e;
        }
    }

    private void includeLib(String id) throws QueryException {
        applySqlLibNodes(getSqlLibNodes(id));
    }

    private void applyCaseBranches(NodeList nodes) throws QueryException {
        var branch = getMatchingCaseBranch(nodes);
        // No matching branch and no else means the case does nothing.
        if(branch != null) applySqlLibNodes(branch.getChildNodes());
    }

    /**
     * Returns the first when whose conditions match or the first else, whichever comes first in
     * document order, so an else placed before a when always wins. Any other element tag is
     * rejected.
     */
    private Element getMatchingCaseBranch(NodeList nodes) {
        for(int i = 0; i < nodes.getLength(); i++) {
            var node = nodes.item(i);
            if(!(node instanceof Element)) continue;
            var elem = (Element) node;

            switch(elem.getTagName()) {
                case "when" -> {
                    if(elementConditionsMatch(elem)) return elem;
                }
                case "else" -> {
                    return elem;
                }
                default -> throw new RuntimeException("Invalid case branch: " + elem.getTagName());
            }
        }
        return null;
    }

    /**
     * All three tests must pass. A missing attribute means no restriction: a null profile, a null
     * type, and a minimum SBO version of 0.
     */
    private boolean elementConditionsMatch(Element elem) {
        var eProf = getElementProfile(elem);
        var eDbType = getElementDBType(elem);
        var minSboVersion = getElementMinSboVersion(elem);
        return (eProf == null || profileMatches(eProf))
                && (eDbType == null || eDbType == dbType)
                && (RuntimeStorage.get().getSboVersion() >= minSboVersion);
    }

    private Profile getElementProfile(Element elem) {
        var str = elem.getAttribute("profile");
        return Str.empty(str)? null : Profile.parse(str);
    }

    private boolean profileMatches(Profile profile) {
        // Elements tagged PPC also match any active profile whose hasPpc flag is set.
        return profile == Profile.prof || (profile == Profile.PPC && Profile.prof.hasPpc);
    }

    private Database.Type getElementDBType(Element elem) {
        var str = elem.getAttribute("lang");
        // The lang value is upper-cased before Database.Type.valueOf, so lang="hana" gives HANA
        // and an unknown name throws IllegalArgumentException. Because the comparison is equality,
        // lang="mssql" does not match HP_MSSQL.
        return Str.empty(str)? null : Database.Type.valueOf(str.toUpperCase(Locale.ROOT));
    }

    private long getElementMinSboVersion(Element elem) {
        var str = elem.getAttribute("minSboVersion");
        // A non-numeric value throws NumberFormatException.
        return Str.empty(str)? 0 : Long.parseLong(str);
    }

    private String getCommandBody(Element elem) {
        return getCommandBody(elem.getChildNodes());
    }

    /**
     * Joins text nodes verbatim, including CDATA sections since they are Text nodes, and expands
     * nested when, include and case elements inline. Comments and other non-element nodes are
     * dropped.
     */
    private String getCommandBody(NodeList nodes) {
        var builder = new StringBuilder();
        for(int i = 0; i < nodes.getLength(); i++) {
            var node = nodes.item(i);
            if(node instanceof Text) {
                builder.append(node.getTextContent());
                continue;
            }
            if(!(node instanceof Element)) continue;
            var elem = (Element) node;

            switch(elem.getTagName()) {
                case "when" -> {
                    if(elementConditionsMatch(elem)) builder.append(getCommandBody(elem.getChildNodes()));
                }
                // Splices in the top-level nodes of the whole included resource, so that resource
                // may contain only text, when, include and case at its top level.
                case "include" -> builder.append(getCommandBody(getSqlLibNodes(elem.getAttribute("id"))));
                case "case" -> {
                    var branch = getMatchingCaseBranch(elem.getChildNodes());
                    if(branch != null) builder.append(getCommandBody(branch.getChildNodes()));
                }
                // Command tags such as exec or view are rejected inside a body.
                default -> throw new IllegalArgumentException("Unknown sqllib tag: " + elem.getTagName());
            }
        }
        return builder.toString();
    }

    // -----------------------------------------------------------------------------------
    // Updating in database:
    // -----------------------------------------------------------------------------------

    private void updateFunction(String name, String params, String type, String body) throws QueryException {
        // An existence check chooses between create and alter. For name foo, params "a int", type
        // int and body B, the statement is "create function foo(a int) returns int as begin B
        // end".
        String op = hasFunction(name)? "alter" : "create";
        client.exec(op + " function " + name + "(" + params + ") returns " + type + " as begin " + body + " end");
    }

    private void updateProcedure(String name, String params, String body) throws QueryException {
        String op = hasProcedure(name)? "alter" : "create";
        // MSSQL procedure parameters stay bare, as in "create procedure p @a int as begin B end",
        // while HANA wraps them as "p (a int)".
        if(dbType == Database.Type.HANA) params = "(" + params + ")";
        client.exec(op + " procedure " + name + " " + params + " as begin " + body + " end");
    }

    private void updateView(String name, String body) throws QueryException {
        String op = hasView(name)? "alter" : "create";
        client.exec(op + " view " + name + " as " + body);
        // The refresh runs only for Database.Type.MSSQL, not for HP_MSSQL.
        if(dbType == Database.Type.MSSQL) client.exec("exec sp_refreshView '" + name + "'");
    }

    // -----------------------------------------------------------------------------------
    // Check for db-object existence:
    // -----------------------------------------------------------------------------------

    private boolean hasFunction(String name) throws QueryException {
        switch(dbType) {
            case MSSQL, HP_MSSQL -> {
                // object_id yields NULL when no object of type code FN has that name, and
                // existence is judged by client.query returning non-null.
                return client.query("select object_id(?, 'FN')", name) != null;
            }
            case HANA -> {
                // Names are compared in upper case here.
                return client.query("select 1 from sys.functions where schema_name = ? and function_name = ?",
                        dbName, name.toUpperCase(Locale.ROOT)) != null;
            }
            default -> throw unknownDbTypeException();
        }
    }

    private boolean hasProcedure(String name) throws QueryException {
        switch(dbType) {
            case MSSQL, HP_MSSQL -> {
                return client.query("select object_id(?, 'P')", name) != null;
            }
            case HANA -> {
                // Names are compared in upper case here.
                return client.query("select 1 from sys.procedures where schema_name = ? and procedure_name = ?",
                        dbName, name.toUpperCase(Locale.ROOT)) != null;
            }
            default -> throw unknownDbTypeException();
        }
    }

    private boolean hasView(String name) throws QueryException {
        switch(dbType) {
            case MSSQL, HP_MSSQL -> {
                return client.query("select object_id(?, 'V')", name) != null;
            }
            case HANA -> {
                // Names are compared in upper case here.
                return client.query("select 1 from sys.views where schema_name = ? and view_name = ?",
                        dbName, name.toUpperCase(Locale.ROOT)) != null;
            }
            default -> throw unknownDbTypeException();
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers can write it as a throw inside
     * switch arms.
     */
    private RuntimeException unknownDbTypeException() {
        return new RuntimeException("Unknown db type: " + dbType);
    }

}
