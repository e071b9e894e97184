/*
 * ListResponse whose items are SlIgnDoc documents; it adds no members.
 */
package de.cyletix.wms.io.sl.models.ign;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlIgnDocsResponse extends ListResponse<SlIgnDoc> {
}
