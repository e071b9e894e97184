/*
 * Document with its entry number and its list of SlIgnLine lines.
 */
package de.cyletix.wms.io.sl.models.ign;

import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
public class SlIgnDoc implements Model {

	public Integer DocEntry;

	public List<SlIgnLine> DocumentLines;

}
