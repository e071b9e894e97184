/*
 * Describes a unit group by its base unit and entry, where each Member gives an alternate unit
 * along with its alternate and base quantities.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlUnitGroup implements Model {
    public int BaseUoM;
    public int AbsEntry;
    public List<Member> UoMGroupDefinitionCollection;

    public static class Member implements Model {
        public int AlternateUoM;
        public double AlternateQuantity;
        public double BaseQuantity;
    }
}
