/*
 * One pick list line: list entry and line number, base object type with order entry and row,
 * picked and released quantities, and pick status. It also holds serial, bin allocation and batch
 * lists.
 */
package de.cyletix.wms.io.sl.models.pkl;

import de.cyletix.wms.io.sl.models.base.SlLineBatch;
import de.cyletix.wms.io.sl.models.base.SlLineLocation;
import de.cyletix.wms.io.sl.models.base.SlLineSerial;
import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
public class SlPklLine implements Model {

	public Integer AbsoluteEntry;
	public Integer LineNumber;
	public Integer BaseObjectType;
	public Integer OrderEntry;
	public Integer OrderRowID;
	/**
	 * Picked and released quantities are boxed Double, so either may be null.
	 */
	public Double PickedQuantity;
	public String PickStatus;
	public Double ReleasedQuantity;

	public List<SlLineSerial> SerialNumbers;
	public List<SlLineLocation> DocumentLinesBinAllocations;
	public List<SlLineBatch> BatchNumbers;

}
