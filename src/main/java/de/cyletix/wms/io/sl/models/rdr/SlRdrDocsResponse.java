/*
 * List response whose entries are header-only documents, without lines.
 */
package de.cyletix.wms.io.sl.models.rdr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlRdrDocsResponse extends ListResponse<SlRdrDoc> { }
