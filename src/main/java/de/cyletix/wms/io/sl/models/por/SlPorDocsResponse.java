/*
 * A typed list response whose items deserialize as SlPorDoc headers without lines.
 */
package de.cyletix.wms.io.sl.models.por;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPorDocsResponse extends ListResponse<SlPorDoc> {}
