/*
 * Holds the packages and package groups of one packing slip under an id drawn at random when the
 * slip is created.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.util.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DlnPackingSlip implements Model {
    public final String id;
    public final List<DlnPackage> packages;
    public final List<DlnPackageGroup> packageGroups;

    public DlnPackingSlip() {
        // Each new slip gets a fresh random UUID string as its id.
        this.id = UUID.randomUUID().toString();
        this.packages = new ArrayList<>();
        this.packageGroups = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DlnPackingSlip)) return false;
        DlnPackingSlip that = (DlnPackingSlip) o;
        // Equality depends on id alone, so two slips created separately are unequal even when
        // their packages match.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
