/*
 * ListResponse whose items are SlIgeDoc documents; it adds no members.
 */
package de.cyletix.wms.io.sl.models.ige;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlIgeDocsResponse extends ListResponse<SlIgeDoc> {
}
