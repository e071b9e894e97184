/*
 * Carries one line-level additional expense, built from an AdditionalExpense by copying its id
 * into BaseGroup and its price into LineTotal, while GroupCode and PaidToDate stay null.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.AdditionalExpense;
import de.cyletix.wms.util.Model;

public class SlLineAdditionalExpense implements Model {
    public Double LineTotal;
    public Integer BaseGroup;
    public Integer GroupCode;
    public Double PaidToDate;

    public SlLineAdditionalExpense(AdditionalExpense additionalExpense) {
        BaseGroup = additionalExpense.id;
        LineTotal = additionalExpense.price;
    }
}
