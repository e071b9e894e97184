/*
 * A list response whose items are status rows, read as SlPpcWorStatus.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcStatusUpdatesResponse extends ListResponse<SlPpcWorStatus> {}
