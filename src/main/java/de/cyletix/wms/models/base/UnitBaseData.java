/*
 * Holds the unchanging id, code and name of a unit; equality and the hash use only the id and the
 * exact class, and filtering matches on the code and the name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

/**
 * Id, code and name of a unit of measure. Units are equal when their ids are equal.
 */
public class UnitBaseData implements Model, Filterable {
    public final int id;
    public final String code;
    public final String name;

    public UnitBaseData(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String displayString() {
        return name;
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{code, name};
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass makes a subclass instance unequal to a UnitBaseData with the same id.
        if (obj == null || obj.getClass() != getClass()) return false;
        return id == ((UnitBaseData) obj).id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only the class and the id.
        return getClass().hashCode() + id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "id=" + id +
            ", code='" + code + '\'' +
            ", name='" + name + '\'' +
            '}';
    }
}
