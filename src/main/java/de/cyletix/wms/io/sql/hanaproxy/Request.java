/*
 * Field holder for one query call: target, credentials, SQL, parameters, mssql flag.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import de.cyletix.wms.util.Model;

import java.util.List;

class Request implements Model {
    String host;
    String port;
    String schema;
    String user;
    String password;
    String query;
    List<Object> parameters;
    boolean mssql;
}
