/*
 * Input line type that adds one string field, tagged for the diamond profile.
 */
package de.cyletix.wms.io.sl.models.rdr;

import de.cyletix.wms.io.sl.models.base.SlInputLine;
import de.cyletix.wms.io.sl.util.ForProfile;

public class SlRdrLine extends SlInputLine {

    @ForProfile("diamond")
    public String U_FertigungsHinweis;

}
