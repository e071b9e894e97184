/*
 * Extra keys under which DataWedge broadcasts carry the symbology label type, the decoded string
 * and the source.
 */
package de.cyletix.wms.util.scan;

/**
 * DataWedge intent extras
 */
final public class DataWedge {
    public static final String LABEL_TYPE = "com.motorolasolutions.emdk.datawedge.label_type";

    public static final String DATA_STRING = "com.motorolasolutions.emdk.datawedge.data_string";

    public static final String SOURCE = "com.motorolasolutions.emdk.datawedge.source";
}
