/*
 * Holds a planned quantity of one item on one plan day, with a pack-only flag and a priority, and
 * writes them as named nodes.
 */
package de.cyletix.wms.models.cheese.plan;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class PlanQuantity implements Model, B1Writable {
    public Item item;
    public Day day;
    public double quantity;
    public boolean packOnly;
    public int priority;

    @Override
    public Object[][] writableNodes() {
        // item and day must be non-null here. Only the item code and the day's date are written.
        return new Object[][]{
                {"itemCode", item.code},
                {"date", day.date},
                {"quantity", quantity},
                {"packOnly", packOnly},
                {"priority", priority},
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlanQuantity that = (PlanQuantity) o;
        // Identity is item plus day only, so a set or map keeps one entry per item and day
        // whatever the quantity, packOnly or priority.
        return item.equals(that.item) && day.equals(that.day);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, day);
    }

}
