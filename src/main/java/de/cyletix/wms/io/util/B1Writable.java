package de.cyletix.wms.io.util;

/**
 * Models that serialize as a list of named nodes.
 */
public interface B1Writable {

    // every array value consists of 2 values: node name and node value
    Object[][] writableNodes();

}
