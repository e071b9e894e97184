/*
 * Stage of a production order, with its entry, ID and sequence number plus PPC progress fields;
 * the user and discard fields are tagged for the dopa profile.
 */
package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

public class SlWorStage implements Model {

    public int StageEntry;
    public int StageID;
    public int SequenceNumber;

    public double U_PPC_CompletedQty;
    public String U_PPC_Closed;

    @ForProfile("dopa")
    public String U_PPC_User;

    @ForProfile("dopa")
    public double U_PPC_DiscardedQty;

    @ForProfile("dopa")
    public String U_PPC_DiscardInfo;

}
