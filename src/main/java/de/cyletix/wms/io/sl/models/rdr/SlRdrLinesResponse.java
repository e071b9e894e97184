/*
 * List response whose entries are documents that carry their DocumentLines.
 */
package de.cyletix.wms.io.sl.models.rdr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlRdrLinesResponse extends ListResponse<SlRdrDoc.WithLines> { }
