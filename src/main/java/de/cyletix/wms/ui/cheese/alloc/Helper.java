/*
 * Resolves an allocation line to the RdrLine that holds the cheese-allocation fields: a pick-list
 * line gives its RdrLine base line, an RdrLine gives itself, and anything else throws.
 */
package de.cyletix.wms.ui.cheese.alloc;

import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrLine;

public class Helper {

    static RdrLine getRdrLine(Line<?> line) {
        if (line instanceof PklLine && line.baseLine instanceof RdrLine) {
            return (RdrLine) line.baseLine;
        } else if (line instanceof RdrLine) {
            return (RdrLine) line;
        } else throw new RuntimeException("Couldn't get RDR line.");
    }
}
