/*
 * List response whose entries are documents that carry StockTransferLines.
 */
package de.cyletix.wms.io.sl.models.wtq;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlWtqLinesResponse extends ListResponse<SlWtqDoc.WithLines> { }
