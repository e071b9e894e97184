/*
 * List response whose entries are SlWorDoc production orders.
 */
package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlWorDocsResponse extends ListResponse<SlWorDoc> { }
