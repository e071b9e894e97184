/*
 * A list response whose items are documents that carry their DocumentLines.
 */
package de.cyletix.wms.io.sl.models.por;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPorLinesResponse extends ListResponse<SlPorDoc.WithLines> {}
