/*
 * List response whose entries are documents that carry their DocumentLines.
 */
package de.cyletix.wms.io.sl.models.prr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPrrLinesResponse extends ListResponse<SlPrrDoc.WithLines> { }
