/*
 * A list response type whose items are attribute configuration rows of SlPpcAttr.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcAttrResponse extends ListResponse<SlPpcAttr> {}
