/*
 * List response whose entries are header-only documents, without lines.
 */
package de.cyletix.wms.io.sl.models.wtq;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlWtqDocsResponse extends ListResponse<SlWtqDoc> { }
