/*
 * Records a produced quantity for an item group on a plan day and turns it into named nodes for
 * writing.
 */
package de.cyletix.wms.models.cheese.form;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Model;

import java.util.Date;

public class FormQuantity implements Model, B1Writable {
    public Day day;
    public int itemGroupId;
    public String itemGroupName;
    public double quantity;
    public Date time;
    public int expiryAddition;

    @Override
    public Object[][] writableNodes() {
        // day and time must be set before writing. producedDate reads day.date and producedTime
        // formats time through DF.makeSapTime, so the date and the clock time come from different
        // fields.
        return new Object[][]{
                {"itemGroupId", itemGroupId},
                {"itemGroupName", itemGroupName},
                {"producedDate", day.date},
                {"producedTime", DF.makeSapTime(time)},
                {"producedQuantity", quantity},
                {"expiryAddition", expiryAddition},
        };
    }
}
