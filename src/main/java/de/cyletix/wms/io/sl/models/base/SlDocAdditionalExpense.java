package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.AdditionalExpense;
import de.cyletix.wms.util.Model;

/// Object to receive DocumentAdditionalExpenses that are translated from SAP Service Layer document additional expense data.
public class SlDocAdditionalExpense implements Model
{
    public Integer LineNum;
    public Integer BaseDocType;

    /// Provide the document entry of any relevant AP/AR Document
    public Integer BaseDocEntry;

    /// Price of Expense
    public Double LineTotal;
    public Double PaidToDate;

    /// Line of the document the expense is linked to
    public Integer BaseDocLine;


    /**
     * Builds the line from a cobi expense; LineNum and PaidToDate are left null.
     */
    public SlDocAdditionalExpense(AdditionalExpense additionalExpense)
    {
        BaseDocType = additionalExpense.originDoc.sapObjId();
        BaseDocEntry = additionalExpense.originDoc.docId;
        // The expense id becomes the base line, tying the expense to that line of the origin
        // document.
        BaseDocLine = additionalExpense.id;
        LineTotal = additionalExpense.price;
    }
}
