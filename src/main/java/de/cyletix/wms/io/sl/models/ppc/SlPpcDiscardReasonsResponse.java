/*
 * A list response type whose items are discard reasons of SlPpcDiscardReason.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcDiscardReasonsResponse extends ListResponse<SlPpcDiscardReason> {}
