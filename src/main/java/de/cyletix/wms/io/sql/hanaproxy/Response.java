/*
 * Field holder for a query outcome: success, result presence, metadata, error text.
 */
package de.cyletix.wms.io.sql.hanaproxy;

import de.cyletix.wms.util.Model;

class Response implements Model {
    boolean success;
    boolean hasResultSet;
    HPResultSetMetaData metaData;
    String errorMessage;
}
