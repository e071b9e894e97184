/*
 * Builds the body of an outgoing document request and can also carry a reply, since it extends
 * SlResponseBody and implements RequestBody. setLines places the lines in one of three list
 * fields, chosen by document type and draft state, and getLines reads back whichever of them is
 * filled. Profile-specific user fields sit beside the standard header fields.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.models.dln.SlDlnPackage;
import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtr.WtrDoc;

import java.util.Date;
import java.util.List;

public class SlOutputDoc extends SlResponseBody implements RequestBody {
    public String Comments;
    public Date DocDate;
    public Date DocDueDate;
    public Date RequriedDate;
    public Object DocObjectCode;
    public Integer DocEntry;
    public Integer DocumentsOwner;
    public List<SlOutputLine> DocumentLines;
    public List<SlOutputLine> ProductionOrderLines;
    public List<SlOutputLine> StockTransferLines;
    public List<SlDocAdditionalExpense> DocumentAdditionalExpenses;
    public List<SlSpecialLine> DocumentSpecialLines;
    public List<SlDlnPackage> DocumentPackages;
    public String FromWarehouse;
    public String ToWarehouse;
    public String Reference2;
    public String DocNum;
    public String NumAtCard;
    public String CardCode;
    public Integer AttachmentEntry;
    public Integer PaymentGroupCode;

    public void setLines(Document document, List<SlOutputLine> lines) {
        // Non-draft WtqDoc and WtrDoc lines go to StockTransferLines, non-draft WorDoc lines to
        // ProductionOrderLines, and drafts or any other document to DocumentLines; a draft WtrDoc,
        // for example, lands in DocumentLines.
        if ((document instanceof WtqDoc || document instanceof WtrDoc) && !document.draft) {
            StockTransferLines = lines;
            // Header warehouses are taken from the first line only, so lines must be non-empty
            // here or get(0) throws, and the warehouses on later lines are not read.
            FromWarehouse = lines.get(0).FromWarehouseCode;
            ToWarehouse = lines.get(0).WarehouseCode;
        }
        else if (document instanceof WorDoc && !document.draft) {
            ProductionOrderLines = lines;
        }
        else {
            DocumentLines = lines;
        }
    }

    public List<SlOutputLine> getLines() {
        List<SlOutputLine> linesProp = DocumentLines;
        // Checks DocumentLines, then StockTransferLines, then ProductionOrderLines, returning the
        // first non-null list, or null when none is set.
        if (linesProp == null) {
            linesProp = StockTransferLines;
        }
        if (linesProp == null) {
            linesProp = ProductionOrderLines;
        }
        return linesProp;
    }

    // todo: move these props to "addProperties"
    @ForProfile("dopa")
    public String U_PPC_User;
    @ForProfile("carbon")
    public Integer U_CMP_RDRDocEntry;
    @ForProfile("pool")
    public Double U_WL_Versandgewicht;
    @ForProfile("ppc")
    public Integer U_PPC_WORDocId;
    @ForProfile("acre")
    public String U_TruckID;
    @ForProfile("acre")
    public String U_WHR;
    @ForProfile("acre")
    public String U_DNNO;
    @ForProfile("acre")
    public String U_CWMS_User;
    @ForProfile("acre")
    public String U_PLUS_TYPE;
    @ForProfile("acre")
    public String U_MINUS_TYPE;
    @ForProfile("acre")
    public String U_Request_ID;
    @ForProfile("wool")
    public String U_ANG_LSNR;

}
