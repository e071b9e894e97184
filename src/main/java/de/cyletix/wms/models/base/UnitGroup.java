/*
 * Immutable unit group made of an id, the id of its base unit and its members; each member gives a
 * unit id with a quantity and a base quantity.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class UnitGroup implements Model {
    public final int id;
    public final int baseUnitId;
    public final List<Member> members;

    public UnitGroup(int id, int baseUnitId, List<Member> members) {
        this.id = id;
        this.baseUnitId = baseUnitId;
        // The list is kept as passed, not copied, so later changes made through the caller's
        // reference show up here.
        this.members = members;
    }

    public static class Member implements Model {
        public final int unitId;
        public final double quantity;
        public final double baseQuantity;

        public Member(int unitId, double quantity, double baseQuantity) {
            this.unitId = unitId;
            this.quantity = quantity;
            this.baseQuantity = baseQuantity;
        }
    }
}
