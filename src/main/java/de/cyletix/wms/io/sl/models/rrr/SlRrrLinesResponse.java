/*
 * List response whose entries are documents that carry their DocumentLines.
 */
package de.cyletix.wms.io.sl.models.rrr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlRrrLinesResponse extends ListResponse<SlRrrDoc.WithLines> { }
