/*
 * A list response type whose items are SlPpcDocForStages documents.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcDocsForStagesResponse extends ListResponse<SlPpcDocForStages> {}
