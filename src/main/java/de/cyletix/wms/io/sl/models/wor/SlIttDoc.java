package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.util.Model;

import java.util.List;

/**
 * Master data document representing SL production tree (bill of materials).
 */
public class SlIttDoc implements Model {

    /**
     * Components of the tree, each carrying item, type, warehouse and quantity.
     */
    public List<SlIttLine> ProductTreeLines;

}
