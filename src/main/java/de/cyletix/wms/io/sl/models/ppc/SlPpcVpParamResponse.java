/*
 * A list response type whose items are SlPpcVpParam rows.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcVpParamResponse extends ListResponse<SlPpcVpParam> {}
