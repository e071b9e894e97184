package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.io.sl.models.base.ListResponse;

/**
 * Response for SL production tree (bill of materials) query.
 */
public class SlIttDocsResponse extends ListResponse<SlIttDoc> { }
