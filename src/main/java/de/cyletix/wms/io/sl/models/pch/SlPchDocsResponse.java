/*
 * ListResponse whose items are SlPchDoc headers without lines; adds nothing.
 */
package de.cyletix.wms.io.sl.models.pch;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlPchDocsResponse extends ListResponse<SlPchDoc> {
}
