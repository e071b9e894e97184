/*
 * Request body with SlIncDoc's header fields but no counting type or lines; its team counters are
 * typed as IncLineTeam rather than SlTeamCounter.
 */
package de.cyletix.wms.io.sl.models.inc;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.models.inc.IncLineTeam;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@NoArgsConstructor
public class SlIncDocTeam implements RequestBody {
	public int DocumentEntry;
	public String DocumentNumber;
	public String Remarks;
	public Date CountDate;
	public String Reference2;
	public List<IncLineTeam> TeamCounters;
}
