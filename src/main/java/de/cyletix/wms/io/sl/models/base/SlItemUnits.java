/*
 * Units of measure collection of an item, each unit given by a type string and entry number.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlItemUnits implements Model
{
    public List<Unit> ItemUnitOfMeasurementCollection;

    public static class Unit implements Model
    {
        public String UoMType;
        public int UoMEntry;
    }
}
