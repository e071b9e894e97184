/*
 * Immutable record of one route stage within a document, holding its code, global and local ids,
 * completed and discarded quantities, user and discard notes and a finished flag.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class PpcDocStage implements Model {
    public final RouteStage routeStage;
    public final String code;
    public final int globalId;
    public final int localId;
    public final double completedQty;
    public final double discardedQty;
    public final String userInfo;
    public final String discardInfo;
    public final boolean finished;

    public PpcDocStage(RouteStage routeStage, String code, int globalId, int localId, double completedQty, double discardedQty, String userInfo, String discardInfo, boolean finished) {
        this.routeStage = routeStage;
        this.code = code;
        this.globalId = globalId;
        this.localId = localId;
        this.completedQty = completedQty;
        this.discardedQty = discardedQty;
        this.userInfo = userInfo;
        this.discardInfo = discardInfo;
        this.finished = finished;
    }

    /**
     * Equality and hashing use only localId, so two stages with the same localId count as equal
     * even when codes or quantities differ, e.g. a HashSet keeps just the first; both methods must
     * change together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PpcDocStage that = (PpcDocStage) o;
        return localId == that.localId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(localId);
    }

    /**
     * routeStage, userInfo and discardInfo are left out of the text.
     */
    @Override
    public String toString() {
        return "PpcDocStage{" +
                "code='" + code + '\'' +
                ", globalId=" + globalId +
                ", localId=" + localId +
                ", completedQty=" + completedQty +
                ", discardedQty=" + discardedQty +
                ", finished=" + finished +
                '}';
    }
}
