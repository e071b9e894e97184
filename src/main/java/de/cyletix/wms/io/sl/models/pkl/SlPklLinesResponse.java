/*
 * ListResponse whose items are SlPklDoc.WithLines pick lists, lines included.
 */
package de.cyletix.wms.io.sl.models.pkl;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlPklLinesResponse extends ListResponse<SlPklDoc.WithLines> {
}
