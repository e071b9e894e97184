/*
 * Adds no fields to SlInputDoc. Its WithLines subclass adds the SlPchLine lines that
 * SlPchLinesResponse lists.
 */
package de.cyletix.wms.io.sl.models.pch;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
public class SlPchDoc extends SlInputDoc {


	@NoArgsConstructor
	public static class WithLines extends SlPchDoc {

		public List<SlPchLine> DocumentLines;

	}

}
