/*
 * A list response type whose items are parameter definitions of SlPpcParam.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcParamsResponse extends ListResponse<SlPpcParam> {}
