/*
 * Request body for one package line: document entry, line and package numbers, item, serial or
 * batch number, quantity and unit-of-measure entry.
 */
package de.cyletix.wms.io.sl.models.dln;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlDlnPackageBsn implements RequestBody {

	public int U_DocEntry;
	public int U_LineNum;
	public int U_PackageNum;
	public String U_ItemCode;
	public String U_SerialNumber;
	public String U_BatchNumber;
	public double U_Quantity;
	public int U_UomEntry;

}
