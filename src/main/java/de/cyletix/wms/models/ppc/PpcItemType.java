/*
 * Role of an item in ppc work, from tools to raw materials, intermediate, final and by-products.
 */
package de.cyletix.wms.models.ppc;

public enum PpcItemType {
    Tool,
    RawMaterial,
    IntermediateProduct,
    FinalProduct,
    ByProduct
}
