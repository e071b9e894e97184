/*
 * A list response type whose items are fault reasons of SlPpcFaultReason.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcFaultReasonsResponse extends ListResponse<SlPpcFaultReason> {}
