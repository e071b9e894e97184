/*
 * Component line of a production order, with quantities, item data and an optional stage link. The
 * helper methods classify the line by reading one character of a code: ItemType at index 4 and
 * ProductionOrderIssueType at index 3. A null code makes the checks return false, but a non-null
 * code shorter than that index throws StringIndexOutOfBoundsException.
 */
package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.models.wor.IssueMethod;
import de.cyletix.wms.util.Model;

public class SlWorLine implements Model {

    public int LineNumber;
    public double PlannedQuantity;
    public double IssuedQuantity;
    public double BaseQuantity;
    public String ItemName;
    public String ItemNo;
    public String ItemType;
    public int VisualOrder;
    public int UoMEntry;
    public String Warehouse;
    public String LineText;
    public String ProductionOrderIssueType;
    public Integer StageID;

    /**
     * For example, a code whose fifth character is 'I' counts as an item, and the resource and
     * text checks then return false.
     */
    public boolean isItem() {
        return (ItemType != null) && (ItemType.charAt(4) == 'I');
    }

    public boolean isResource() {
        return (ItemType != null) && (ItemType.charAt(4) == 'R');
    }

    public boolean isText() {
        return (ItemType != null) && (ItemType.charAt(4) == 'T');
    }

    public boolean isManualIssue() {
        return (ProductionOrderIssueType != null) && (ProductionOrderIssueType.charAt(3) == 'M');
    }

    /**
     * @return The issue method defined for this BOM line.
     * @throws IllegalArgumentException if the issue method is present but cannot be translated.
     */
    public IssueMethod issueMethod() {
        // A missing issue type maps to None, while an unrecognised character throws.
        if (ProductionOrderIssueType == null) return IssueMethod.None;
        switch (ProductionOrderIssueType.charAt(3)) {
            case 'B': return IssueMethod.Backflush;
            case 'M': return IssueMethod.Manual;
            default: throw new IllegalArgumentException("Unknown production order issue type: " + ProductionOrderIssueType);
        }
    }

    //
    // ─── PROPRIETARY FIELDS ─────────────────────────────────────────────────────────
    //

    @ForProfile("izw")
    public String U_NCProgrammNr;

}
