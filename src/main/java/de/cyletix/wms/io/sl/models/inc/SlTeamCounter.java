package de.cyletix.wms.io.sl.models.inc;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import lombok.NoArgsConstructor;

/**
 * Request body for one entry in IndividualCounters or TeamCounters.
 */
@NoArgsConstructor
public class SlTeamCounter implements RequestBody {
	public int CounterID; //increment number
	public String CounterNumber; //e.g., Counter_x
	public String CounterName; //"name"details
	public String CounterType;  //same as parent! (Individual, Team, counter_x)
}
