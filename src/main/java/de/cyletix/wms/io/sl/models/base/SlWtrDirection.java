/*
 * Direction of a bin allocation, which SlLineLocation chooses from its sign flag.
 */
package de.cyletix.wms.io.sl.models.base;

public enum SlWtrDirection {
    batFromWarehouse,
    batToWarehouse,
}
