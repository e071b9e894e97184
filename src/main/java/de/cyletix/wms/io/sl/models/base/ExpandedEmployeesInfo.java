/*
 * Response body wrapping a nested object whose only field is a nullable employee ID.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class ExpandedEmployeesInfo extends SlResponseBody
{
    public EmployeesInfo EmployeesInfo;

    public static class EmployeesInfo implements Model
    {
        public Integer EmployeeID;
    }
}
