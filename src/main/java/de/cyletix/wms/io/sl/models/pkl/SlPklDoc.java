/*
 * Pick list header that serves as both response and request body, holding entry, pick date,
 * remarks and name. WithLines adds its SlPklLine lines.
 */
package de.cyletix.wms.io.sl.models.pkl;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.io.sl.models.base.SlResponseBody;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@NoArgsConstructor
public class SlPklDoc extends SlResponseBody implements RequestBody {

	/**
	 * Spelled Absoluteentry with a lowercase e, unlike AbsoluteEntry on SlPklLine.
	 */
	public Integer Absoluteentry;
	public Date PickDate;
	public String Remarks;
	public String Name;

	@NoArgsConstructor
	public static class WithLines extends SlPklDoc {

		public List<SlPklLine> PickListsLines;

	}

}
