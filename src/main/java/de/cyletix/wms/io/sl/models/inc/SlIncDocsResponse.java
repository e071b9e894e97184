/*
 * ListResponse whose items are SlIncDoc documents; it adds no members.
 */
package de.cyletix.wms.io.sl.models.inc;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlIncDocsResponse extends ListResponse<SlIncDoc> {
}
