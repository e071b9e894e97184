/*
 * Request body naming a package group by document entry and group number, with its master SSCC and
 * integer width, height and length.
 */
package de.cyletix.wms.io.sl.models.dln;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlDlnPackageGroup implements RequestBody {

	public int U_DocEntry;
	public int U_GroupNum;
	public String U_MasterSSCC;

	public int U_Width;
	public int U_Height;
	public int U_Length;

}
