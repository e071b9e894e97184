/*
 * Base for response bodies, carrying an error object marked for the _none profile.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

public class SlResponseBody implements Model {
    @ForProfile("_none")
    public SlError error;
}
