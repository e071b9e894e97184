/*
 * List response whose entries are header-only documents, without lines.
 */
package de.cyletix.wms.io.sl.models.prr;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPrrDocsResponse extends ListResponse<SlPrrDoc> { }
