/*
 * Mirrors a bin location record: its entry, warehouse, sort, bin and bar codes, and the item,
 * unit, batch and transaction restriction settings given by the nested enums.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlLocation implements Model {
    /**
     * Being primitive ints, AbsEntry and the Specific* ids default to 0 and can never be null.
     */
    public int AbsEntry;
    public String AlternativeSortCode;
    public String Warehouse;
    public String BinCode;
    public String BarCode;
    public SlLocation.ItemRestriction RestrictedItemType;
    public String SpecificItem;
    public int SpecificItemGroup;
    public SlLocation.UnitRestriction RestrictedUoMType;
    public int SpecificUoM;
    public int SpecificUoMGroup;
    public SlLocation.BatchRestriction BatchRestrictions;
    public SlLocation.TransactionRestriction RestrictedTransType;

    /**
     * Lists which transaction kinds a bin is limited to: none, all, inbound, outbound, or all
     * except inventory transactions.
     */
    public static enum TransactionRestriction {
           brtNoRestrictions,
           brtAllTrans,
           brtInboundTrans,
           brtOutboundTrans,
           brtAllExceptInventoryTrans;
    }
    public static enum BatchRestriction {
        brbNoRestrictions,
        brbSingleBatch;
     }

    public static enum UnitRestriction {
        bruNone,
        bruSpecificUoM,
        bruSingleUoMOnly,
        bruSpecificUoMGroup,
        bruSpecificUoMGroupOnly;
     }

    public static enum ItemRestriction {
        briNone,
        briSpecificItem,
        briSingleItemOnly,
        briSpecificItemGroup,
        briSpecificItemGroupOnly;
     }
}
