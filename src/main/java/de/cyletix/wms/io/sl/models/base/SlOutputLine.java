/*
 * Represents one outgoing document line with item, price, quantity, warehouse, bin, batch and
 * serial data. The set helpers copy values from a domain Line: setLineNum chooses the line-number
 * field by line type, and the profile-specific helpers fill costing, price and account fields.
 * getLineNum reads back whichever line-number field is set.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.rdn.RdnLine;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.util.Model;

import java.util.List;

public class SlOutputLine implements Model {
    public Integer BaseEntry;
    public Object BaseType;
    public Integer BaseLine;
    public String ItemCode;
    public String ItemNo;
    public String ItemDescription;
    public Double Price;
    public Double Quantity;
    public Integer UoMEntry;
    public String WarehouseCode;
    public String FromWarehouseCode;
    public Integer LineNum;
    public Integer LineNumber;
    public String AccountCode;
    public String COGSAccountCode;
    public List<SlLineLocation> DocumentLinesBinAllocations;
    public List<SlLineLocation> StockTransferLinesBinAllocations;
    public List<SlLineBatch> BatchNumbers;
    public List<SlLineSerial> SerialNumbers;
    public SlWorTransType TransactionType;
    public List<SlLineAdditionalExpense> DocumentLineAdditionalExpenses;
    public String CostingCode;
    public String CostingCode2;
    public String CostingCode3;
    public String CostingCode4;
    public String CostingCode5;
    public String SupplierCatNum;

    // todo: move these props to "addProperties"
    @ForProfile("hsb")
    public String U_CMP_labelCheck;
    @ForProfile("ppc")
    public String U_PPC_DiscardReason;
    @ForProfile("acre")
    public String U_DamageType;
    @ForProfile("ppc")
    public String U_PPC_TimeType;

    public void setLineNum(Line<?> line) {
        // WorLine ids go to LineNumber and all other lines to LineNum, so this method sets only
        // one of the two.
        if (line instanceof WorLine) {
            LineNumber = line.lineId;
        }
        else {
            LineNum = line.lineId;
        }
    }

    public void setBioSecLineFields(Line<?> line) {
        if (line instanceof IgnLine) {
            // Only IgnLine lines get this fixed costing code; for other lines CostingCode is left
            // unchanged.
            CostingCode = "500005";
        }
    }

    public void setAcreLineFields(Line<?> line) {
        // A zero unit price leaves Price untouched instead of setting 0.
        if (line.unitPrice != 0) {
            Price = line.unitPrice;
        }
        CostingCode2 = line.acreCostCodeDept;
        CostingCode3 = line.acreCostCodeLoc;
        U_DamageType = line.acreDamageType;
        // Account codes are set only for DlnLine and RdnLine lines; other line types get just the
        // costing codes, the damage type and the price.
        if (line instanceof DlnLine || line instanceof RdnLine) {
            setAcreAccountCodes(line);
        }
    }

    // revenue account by department, COGS account by item group
    public void setAcreAccountCodes(Line<?> line) {
        // Without a department cost code, neither AccountCode nor COGSAccountCode is set.
        if (line.acreCostCodeDept == null) return;

        // The FOP department gets one revenue account and its own COGS set, and any other
        // department gets the other set; in both, item groups 104, 105 and 107 each have a code
        // and every other group falls to the default.
        if (line.acreCostCodeDept.equals("FOP")) {
            AccountCode = "4110001";
            // line.item must be non-null here, since its groupId is read.
            switch(line.item.groupId) {
                case 104: COGSAccountCode = "5010001"; break;
                case 105: COGSAccountCode = "5011001"; break;
                case 107: COGSAccountCode = "5012001"; break;
                default: COGSAccountCode = "5013001"; break;
            }
        }
        else {
            AccountCode = "4210001";
            switch(line.item.groupId) {
                case 104: COGSAccountCode = "5110001"; break;
                case 105: COGSAccountCode = "5110002"; break;
                case 107: COGSAccountCode = "5110003"; break;
                default: COGSAccountCode = "5110004"; break;
            }
        }
    }

    public Integer getLineNum() {
        // LineNum wins when both fields are set; with LineNum null and LineNumber 3, the result is
        // 3.
        return LineNum == null ? LineNumber : LineNum;
    }
}
