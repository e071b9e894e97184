/*
 * Maps one step configuration row, whose fields are all strings, onto a StepConfig.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.models.ppc.ActionType;
import de.cyletix.wms.models.ppc.ButtonState;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;

import java.util.Objects;

public class SlPpcStep implements Model {
    public String U_Department;
    public String U_RouteStage;
    public String U_ButtonId;
    public String U_ButtonState;
    public String U_ShowAttrs;
    public String U_Title;
    public String U_ActionType;
    public String U_ActionParam;
    public String U_FirstStageOnly;
    public String U_LastStageOnly;


    /**
     * The button state and the action type are resolved from their stored names through each
     * enum's withName. Department, route stage, button id and title are copied unchanged.
     */
    public StepConfig toStepConfig() {
        StepConfig cfg = new StepConfig();
        cfg.buttonId = U_ButtonId;
        cfg.buttonState = ButtonState.withName(U_ButtonState);
        cfg.title = U_Title;
        // Every flag here is true only for exactly "Y"; null, "N" or a lowercase "y" all give
        // false.
        cfg.showAttributes = Objects.equals(U_ShowAttrs, "Y");
        cfg.actionType = ActionType.withName(U_ActionType);
        // Str.ifEmpty supplies "" as the fallback when the action parameter is empty.
        cfg.actionParameter = Str.ifEmpty(U_ActionParam, "");
        cfg.department = U_Department;
        cfg.routeStage = U_RouteStage;
        cfg.firstStageOnly = Objects.equals(U_FirstStageOnly, "Y");
        cfg.lastStageOnly = Objects.equals(U_LastStageOnly, "Y");
        return cfg;
    }
}
