/*
 * Immutable description of a resource with its group, time unit and route stage. It serves the
 * MTObject interface by returning its own fields from the getMTObject methods. Equality and
 * hashing both rest on code alone, so two instances with the same code act as the same key in maps
 * and sets, even when their other fields differ.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.ObjectType;

public class Resource implements MTObject {
    public final String code;
    public final String displayCode;
    public final String name;
    public final String barcode;
    public final ResourceGroup group;
    public final String unitName;
    public final int unitSeconds;
    public final String routeStage;

    public Resource(String code, String displayCode, String name, String barcode, ResourceGroup group, String unitName, int unitSeconds, String routeStage) {
        this.code = code;
        this.displayCode = displayCode;
        this.name = name;
        this.barcode = barcode;
        this.group = group;
        this.unitName = unitName;
        this.unitSeconds = unitSeconds;
        this.routeStage = routeStage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Resource)) return false;
        Resource resource = (Resource) obj;
        return code.equals(resource.code);
    }

    @Override
    public int hashCode() {
        // Adding the class hash to code's hash keeps hashCode consistent with equals, which also
        // compares only code; code must not be null for either method.
        return getClass().hashCode() + code.hashCode();
    }

    @Override
    public String toString() {
        return "Resource{" +
                "code='" + code + '\'' +
                ", displayCode='" + displayCode + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public ObjectType getMTObjectType() {
        // Identifies this object to MTObject callers as ObjectType.Resource.
        return ObjectType.Resource;
    }

    @Override
    public String getMTObjectBarcode() {
        return barcode;
    }

    @Override
    public String getMTObjectCode() {
        return code;
    }

    /**
     * displayCode is returned separately from code, so the displayed text can differ from the key
     * that equals compares.
     */
    @Override
    public String getMTObjectDisplayCode() {
        return displayCode;
    }

    @Override
    public String getMTObjectName() {
        return name;
    }
}
