/*
 * A unit of measure with an alternative quantity and a base quantity. Its base ratio, baseQty
 * divided by altQty, drives conversion between units through ratioToUnit and convert.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.R;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Str;

public class Unit extends UnitBaseData {
    private final double altQty;
    private final double baseQty;

    public Unit(int id, String code, String name, double altQty, double baseQty) {
        super(id, code, name);
        this.altQty = altQty;
        this.baseQty = baseQty;
    }

    /**
     * An empty code is replaced by the unit_placeholder string resource. Id -1 and both quantities
     * set to 1 give a base ratio of 1.
     */
    public static Unit dummy(String unitCode) {
        unitCode = Str.empty(unitCode) ? App.app.getString(R.string.unit_placeholder) : unitCode;
        return new Unit(-1, unitCode, unitCode, 1, 1);
    }

    public double ratioToUnit(Unit otherUnit) {
        // A shared id returns 1 at once. Example: a box with altQty 1 and baseQty 12, compared
        // with a piece of ratio 1, gives 12, so 3 boxes convert to 36 pieces.
        if (id == otherUnit.id) return 1;
        else return getBaseRatio() / otherUnit.getBaseRatio();
    }

    private double convertQuantity(double quantity, Unit otherUnit) {
        return quantity * ratioToUnit(otherUnit);
    }

    public static double convert(double quantity, Unit from, Unit to) {
        // If both units are null, the quantity is returned unchanged; if exactly one is null, this
        // throws.
        if ((from == null) != (to == null)) throw new IllegalArgumentException("Both of from/to must be null or non-null.");
        return from == null || from.equals(to) ? quantity : from.convertQuantity(quantity, to);
    }

    public double getBaseRatio() {
        return baseQty / altQty;
    }
}
