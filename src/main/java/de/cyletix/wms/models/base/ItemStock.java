/*
 * Pairs an item with its stock quantities and a derived available figure, and hands text filtering
 * to the item.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

public class ItemStock implements Model, Filterable {
    public final Item item;
    public final double onHand;
    public final double committed;
    public final double ordered;
    public final double available;

    public ItemStock(Item item, double onHand, double committed, double ordered) {
        this.item = item;
        this.onHand = onHand;
        this.committed = committed;
        this.ordered = ordered;
        // Available treats orders as supply and commitments as demand: onHand 10, committed 4,
        // ordered 5 gives 11; it can go negative.
        this.available = onHand - committed + ordered;
    }

    @Override
    public boolean matchesFilter(String filter) {
        return item.matchesFilter(filter);
    }

    @Override
    public String toString() {
        return "ItemStock{" +
                "itemCode=" + item.code +
                '}';
    }
}
