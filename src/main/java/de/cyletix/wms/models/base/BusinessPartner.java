/*
 * Business partner identified by its code, with a name, type and mutable cheeseMinExpiryDays.
 * Filtering matches on code and name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

public class BusinessPartner implements Model, Filterable {

    public final String code;
    public final String name;
    public final BpType type;
    public int cheeseMinExpiryDays;

    public BusinessPartner(String code, String name, BpType type) {
        this.code = Util.notNull(code, "");
        this.name = Util.ifNull(name, "");
        this.type = type;
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{code, name};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BusinessPartner)) return false;
        BusinessPartner that = (BusinessPartner) o;
        // Only code counts, so partners with equal codes but different names or types are equal
        // and hash alike.
        return code.equals(that.code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return "BusinessPartner{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
