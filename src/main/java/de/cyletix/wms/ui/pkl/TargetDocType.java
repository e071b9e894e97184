/*
 * Maps a picking line to the kind of document its booking produces. The choice depends on the
 * concrete class of the line it is based on.
 */
package de.cyletix.wms.ui.pkl;

import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.pkl.PklOverviewLine;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqLine;

enum TargetDocType {

    /** Delivery note */
    DLN,

    /** Inventory transfer */
    WTR,

    /** Production issue */
    IPE;

    static TargetDocType ofLine(PklOverviewLine line) {
        return ofLine(line.getBaseLine());
    }

    static TargetDocType ofLine(PklLine line) {
        return ofLine(line.baseLine);
    }

    /**
     * Checks run in order: RdrLine gives DLN, WtqLine gives WTR and WorLine gives IPE.
     */
    static TargetDocType ofLine(Line<?> line) {
        if (line instanceof RdrLine) {
            return DLN;
        }
        if (line instanceof WtqLine) {
            return WTR;
        }
        if (line instanceof WorLine) {
            return IPE;
        }
        // Any other base line type, including a null base line, falls through to an unchecked
        // exception with no message.
        throw new RuntimeException();
    }

}
