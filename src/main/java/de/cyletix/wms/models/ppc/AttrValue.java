/*
 * Attribute value that is either a fixed string or computed from a task through a Getter; the
 * constructor used decides which, and get renders it as text.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;

public class AttrValue implements Model {
    public enum Getter {
        Quantity
    }

    private final String value;
    private final Getter getter;

    public AttrValue(String value) {
        this.value = value;
        getter = null;
    }

    public AttrValue(Getter getter) {
        value = null;
        this.getter = getter;
    }

    public String get(PpcTask task) {
        if (getter == null) {
            return Util.ifNull(value, "");
        } else {
            switch (getter) {
                case Quantity:
                    // Renders produced over total with each number formatted by NF, e.g. 3
                    // completed of 10 gives 3 / 10; under DOPA discarded counts as produced, so 3
                    // completed plus 1 discarded gives 4 / 10.
                    double qty = task.taskTotalQty;
                    double produced = task.taskCompletedQty;
                    if (Profile.prof == Profile.DOPA) {
                        produced += task.taskDiscardedQty;
                    }
                    return NF.format(produced) + " / " + NF.format(qty);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
