package de.cyletix.wms.io.sl.models.ign;

import de.cyletix.wms.io.sl.models.base.SlLineBatch;
import de.cyletix.wms.io.sl.models.base.SlWorTransType;
import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Line with its item, base reference, transaction type and batches.
 */
@NoArgsConstructor
public class SlIgnLine implements Model {

	public String ItemCode;
	public Integer BaseEntry;
	/**
	 * BaseType is typed as Object, so it holds whatever form the value arrives in.
	 */
	public Object BaseType;

	public SlWorTransType TransactionType;

	public List<SlLineBatch> BatchNumbers;

}
