/*
 * Package type by name, with an SSCC flag field tagged with ForProfile("food").
 */
package de.cyletix.wms.io.sl.models.dln;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlDlnPackageType implements Model {

	public String Type;

	@ForProfile("food")
	public String U_CWMS_NeedsSSCC;

}
