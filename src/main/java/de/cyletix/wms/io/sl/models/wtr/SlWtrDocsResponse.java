/*
 * List response whose entries are SlWtrDoc documents with their lines.
 */
package de.cyletix.wms.io.sl.models.wtr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlWtrDocsResponse extends ListResponse<SlWtrDoc> { }
