/*
 * ListResponse whose items are SlInvDoc headers without lines; adds nothing.
 */
package de.cyletix.wms.io.sl.models.inv;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlInvDocsResponse extends ListResponse<SlInvDoc> {
}
