/*
 * Definition of one parameter: id, name, data type, whether it is mandatory or multi-valued, a
 * default value and a list of valid values.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.util.Model;

import java.util.List;

public class ParamConfig implements Model {
    public String id;
    public String name;
    public DataType dataType;
    public boolean mandatory;
    public String defaultValue;
    public boolean multiValue;
    public List<String> validValues;
}
