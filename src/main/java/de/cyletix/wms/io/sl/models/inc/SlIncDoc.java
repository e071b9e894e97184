/*
 * Request body for a counting document: counting type, entry and number, remarks, count date, a
 * second reference, its SlIncLine lines and two SlTeamCounter lists.
 */
package de.cyletix.wms.io.sl.models.inc;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@NoArgsConstructor
public class SlIncDoc implements RequestBody {

	public String CountingType;
	public int DocumentEntry;
	public String DocumentNumber;
	public String Remarks;
	public Date CountDate;
	public String Reference2;
	public List<SlIncLine> InventoryCountingLines;

	public List<SlTeamCounter> IndividualCounters; //counter1n list
	public List<SlTeamCounter> TeamCounters; //counter_x list

}
