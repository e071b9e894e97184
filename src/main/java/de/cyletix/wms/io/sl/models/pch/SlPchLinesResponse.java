/*
 * ListResponse whose items are SlPchDoc.WithLines documents, lines included.
 */
package de.cyletix.wms.io.sl.models.pch;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlPchLinesResponse extends ListResponse<SlPchDoc.WithLines> {
}
