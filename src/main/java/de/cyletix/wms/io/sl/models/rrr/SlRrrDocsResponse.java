/*
 * List response whose entries are header-only documents, without lines.
 */
package de.cyletix.wms.io.sl.models.rrr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlRrrDocsResponse extends ListResponse<SlRrrDoc> { }
