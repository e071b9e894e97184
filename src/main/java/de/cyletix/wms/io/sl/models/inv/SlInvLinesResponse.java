/*
 * ListResponse whose items are SlInvDoc.WithLines documents, lines included.
 */
package de.cyletix.wms.io.sl.models.inv;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlInvLinesResponse extends ListResponse<SlInvDoc.WithLines> {
}
