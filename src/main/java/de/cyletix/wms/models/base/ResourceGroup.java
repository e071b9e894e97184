/*
 * Immutable resource group identified by an integer code; equals and hashCode both use only that
 * code, so the name has no effect on identity.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class ResourceGroup implements Model {
    public final int code;
    public final String name;

    public ResourceGroup(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ResourceGroup)) return false;
        ResourceGroup that = (ResourceGroup) obj;
        return code == that.code;
    }

    @Override
    public int hashCode() {
        // Example: code 5 hashes to the class hash plus 5 for every group with code 5, which
        // matches equals.
        return getClass().hashCode() + code;
    }

    @Override
    public String toString() {
        return "ResourceGroup{" +
            "code=" + code +
            ", name='" + name + '\'' +
            '}';
    }
}
