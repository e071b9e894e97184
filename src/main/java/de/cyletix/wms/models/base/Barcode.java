/*
 * Immutable link from a barcode string and name to an item, unit and supplier. Without an equals
 * override, equality is identity.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class Barcode implements Model {

    public final String code;
    public final String name;
    public final Item item;
    public final Unit unit;
    public final BusinessPartner supplier;

    public Barcode(String code, String name, Item item, Unit unit, BusinessPartner supplier) {
        this.code = code;
        this.name = name;
        this.item = item;
        this.unit = unit;
        this.supplier = supplier;
    }

    @Override
    public String toString() {
        // Only the code is printed, keeping item and supplier out of the text.
        return "Barcode{" +
                "code='" + code + '\'' +
                '}';
    }
}
