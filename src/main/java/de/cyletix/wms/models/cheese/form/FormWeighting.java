/*
 * Records one weighing of an item group and exposes it as named nodes for writing.
 */
package de.cyletix.wms.models.cheese.form;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Model;

import java.util.Date;

public class FormWeighting implements Model, B1Writable {
    public int itemGroupId;
    public String itemGroupName;
    public double weight;
    public Date dateAndTime;

    @Override
    public Object[][] writableNodes() {
        // The date node and the time node both come from the single dateAndTime value; the time
        // node is formatted through DF.makeSapTime.
        return new Object[][]{
                {"itemGroupId", itemGroupId},
                {"itemGroupName", itemGroupName},
                {"weightingDate", dateAndTime},
                {"weightingTime", DF.makeSapTime(dateAndTime)},
                {"weight", weight},
        };
    }
}
