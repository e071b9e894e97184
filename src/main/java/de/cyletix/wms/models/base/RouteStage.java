/*
 * Immutable route stage whose identity is globalId; code is carried along but is ignored by equals
 * and hashCode.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class RouteStage implements Model {
    public final int globalId;
    public final String code;

    public RouteStage(int globalId, String code) {
        this.globalId = globalId;
        this.code = code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RouteStage)) return false;
        RouteStage that = (RouteStage) obj;
        return globalId == that.globalId;
    }

    @Override
    public String toString() {
        return "RouteStage{" +
            "globalId=" + globalId +
            ", code='" + code + '\'' +
            '}';
    }

    @Override
    public int hashCode() {
        // Returning globalId itself gives equal stages equal hashes, even when their codes differ.
        return globalId;
    }
}
