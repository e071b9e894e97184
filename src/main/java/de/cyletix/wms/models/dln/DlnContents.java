/*
 * Totals quantities per DlnPackUnit in a map sorted by DlnPackUnit.compareTo, so iteration runs by
 * item code, then unit, batch and serial.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.util.Model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DlnContents implements Model {
    private final SortedMap<DlnPackUnit, Double> contents = new TreeMap<>();

    public Collection<DlnPackUnit> getPackUnits() {
        // Returns the map's live key view, so later additions show up in it.
        return contents.keySet();
    }

    public Iterator<Map.Entry<DlnPackUnit, Double>> iterator() {
        return contents.entrySet().iterator();
    }

    public Double get(DlnPackUnit key) {
        return contents.get(key);
    }

    public void addQuantity(DlnPackUnit packUnit, double quantity) {
        // A missing key counts as zero, so adding 2 and then 3 for the same unit stores 5. Keys
        // whose compareTo gives 0 share one total.
        Double previousQuantity = contents.get(packUnit);
        double prevQantity = previousQuantity == null ? 0 : previousQuantity;
        contents.put(packUnit, prevQantity + quantity);
    }


    public boolean isEmpty() {
        return contents.isEmpty();
    }

    public int size() {
        return contents.size();
    }
}
