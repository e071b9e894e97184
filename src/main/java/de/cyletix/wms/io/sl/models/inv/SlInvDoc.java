/*
 * Input document that adds a document total and a paid amount to SlInputDoc. WithLines adds
 * SlInvLine lines, so list and line responses share the header fields.
 */
package de.cyletix.wms.io.sl.models.inv;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;
import de.cyletix.wms.io.sl.util.ForProfile;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
public class SlInvDoc extends SlInputDoc {

	public Double DocTotal;
	public Double PaidToDate;

	/**
	 * Tagged with ForProfile("euro").
	 */
	@ForProfile("euro")
	public String U_IsPrime;


	@NoArgsConstructor
	public static class WithLines extends SlInvDoc {

		public List<SlInvLine> DocumentLines;

	}

}
