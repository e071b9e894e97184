/*
 * Maps each of the four production order status constants one-to-one onto a PpcDoc.Status value.
 */
package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.models.ppc.PpcDoc;

public enum SlWorDocStatus {

    boposPlanned,
    boposCancelled,
    boposReleased,
    boposClosed;

    public PpcDoc.Status toWorDocStatus() {
        switch (this) {
            case boposPlanned: return PpcDoc.Status.Planned;
            case boposCancelled: return PpcDoc.Status.Cancelled;
            case boposReleased: return PpcDoc.Status.Released;
            case boposClosed: return PpcDoc.Status.Closed;
        }
        // No current constant reaches this; Java needs a return or throw after a switch that has
        // no default.
        throw new IllegalArgumentException();
    }

}
