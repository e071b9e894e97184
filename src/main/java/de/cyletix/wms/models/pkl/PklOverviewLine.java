/*
 * Wraps either a plain base line or a pick list line, with isPkl telling which constructor was
 * used. getBaseLine returns the wrapped base line, or the pick list line's baseLine, while
 * getPklLine is null in the base-line case.
 */
package de.cyletix.wms.models.pkl;

import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.util.Model;

public class PklOverviewLine implements Model {
    private final Line<?> baseLine;
    private final PklLine pklLine;
    public final boolean isPkl;

    public PklOverviewLine(Line<?> baseLine) {
        this.baseLine = baseLine;
        this.pklLine = null;
        isPkl = false;
    }

    public PklOverviewLine(PklLine pklLine) {
        this.pklLine = pklLine;
        this.baseLine = null;
        isPkl = true;
    }

    public Line<?> getBaseLine() {
        return baseLine == null ? pklLine.baseLine : baseLine;
    }

    public PklLine getPklLine() {
        return pklLine;
    }
}
