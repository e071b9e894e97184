/*
 * A request body that records one parameter value entered for an order, resource and employee,
 * along with a timestamp and user info.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.RequestBody;

public class SlPpcParamInput implements RequestBody {
    public String   U_ParamId;
    public String   U_ParamValue;
    public Integer  U_RDRDocEntry;
    public String   U_Resource;
    public Integer  U_WORDocEntry;
    public Integer  U_EmployeeId;
    public String   U_Timestamp;
    public String   U_UserInfo;
}
