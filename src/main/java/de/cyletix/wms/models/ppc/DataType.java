/*
 * Value kind of a configured parameter, either text or a number.
 */
package de.cyletix.wms.models.ppc;

public enum DataType {
    Text,
    Number
}
