/*
 * Document with its entry number and its list of SlIgeLine lines.
 */
package de.cyletix.wms.io.sl.models.ige;

import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
public class SlIgeDoc implements Model {

	public Integer DocEntry;

	public List<SlIgeLine> DocumentLines;

}
