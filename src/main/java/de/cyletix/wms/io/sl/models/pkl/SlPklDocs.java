/*
 * Response and request body that wraps a single pick list, lines included, under the PickList
 * field.
 */
package de.cyletix.wms.io.sl.models.pkl;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.io.sl.models.base.SlResponseBody;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlPklDocs extends SlResponseBody implements RequestBody {

	public SlPklDoc.WithLines PickList;

}
