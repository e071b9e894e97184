/*
 * Maps one parameter definition row onto a ParamConfig, splitting the text of valid values into a
 * list and turning the SlBoolean flags into booleans through SlBoolean.value.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.SlBoolean;
import de.cyletix.wms.models.ppc.DataType;
import de.cyletix.wms.models.ppc.ParamConfig;
import de.cyletix.wms.util.Model;

import java.util.Arrays;

public class SlPpcParam implements Model {
    public String   U_Id;
    public String   U_Name;
    public DataType U_DataType;
    public String   U_ValidValues;      // nullable, comma-separated
    public String   U_DefaultValue;
    public SlBoolean U_Mandatory;
    public SlBoolean U_MultiValue;


    public ParamConfig toParamConfig() {
        ParamConfig cfg = new ParamConfig();
        cfg.id = U_Id;
        cfg.name = U_Name;
        cfg.dataType = U_DataType;
        
        // The split is on a comma followed by any number of spaces, so "a, b,c" gives [a, b, c],
        // and trailing empty entries such as the one in "a," are dropped. Arrays.asList returns a
        // fixed-size list. When the field is null, validValues keeps whatever ParamConfig assigns
        // by default.
        if (U_ValidValues != null)
            cfg.validValues = Arrays.asList(U_ValidValues.split(", *"));

        cfg.defaultValue = U_DefaultValue;
        cfg.mandatory = SlBoolean.value(U_Mandatory);
        cfg.multiValue = SlBoolean.value(U_MultiValue);
        return cfg;
    }
}
