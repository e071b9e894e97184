/*
 * Carries one row of a form plan (day, item group, quantity and expiry addition) and derives a
 * batch number from it.
 */
package de.cyletix.wms.models.cheese.form;

import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.util.Model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormPlanRow implements Model {
    public Day day;
    public int itemGroupId;
    public String itemGroupName;
    public String itemGroupDescription;
    public double quantity;
    public int expiryAddition;

    private final DateFormat BatchFormat = new SimpleDateFormat("yyyyDDD", Locale.US);

    /**
     * The batch number uses the current date, not the day field: the year and the three-digit day
     * of year, then group id and expiry addition. Day 32 with group 12 and addition 3 ends in
     * 032-12-3.
     */
    public String batchNumber() {
        return BatchFormat.format(new Date()) + "-" + itemGroupId + "-" + expiryAddition;
    }

}
