/*
 * Maps each action type to the activity class that shows it; Discard and Ign share PpcIgnActivity.
 * withName turns a configured name into a constant, matching case-insensitively, e.g. "matswtr"
 * gives MatsWtr, and throws IllegalArgumentException for any name that matches no constant.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.ui.ppc.steps.PpcAllItemsActivity;
import de.cyletix.wms.ui.ppc.steps.PpcCloseTaskActivity;
import de.cyletix.wms.ui.ppc.steps.PpcCompletedQtyActivity;
import de.cyletix.wms.ui.ppc.steps.PpcFillParamsActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgeActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgnActivity;
import de.cyletix.wms.ui.ppc.steps.PpcMatsWtrActivity;
import de.cyletix.wms.ui.ppc.steps.PpcProdWtrActivity;
import de.cyletix.wms.ui.ppc.steps.PpcSimpleIgnActivity;
import de.cyletix.wms.ui.ppc.steps.PpcTextActivity;

public enum ActionType {
    AllItems(PpcAllItemsActivity.class),
    Ige(PpcIgeActivity.class),
    MatsWtr(PpcMatsWtrActivity.class),
    Discard(PpcIgnActivity.class),
    Ign(PpcIgnActivity.class),
    SimpleIgn(PpcSimpleIgnActivity.class),
    CompletedQty(PpcCompletedQtyActivity.class),
    ProdWtr(PpcProdWtrActivity.class),
    FillParams(PpcFillParamsActivity.class),
    Text(PpcTextActivity.class),
    Close(PpcCloseTaskActivity.class),
    /**
     * The only constant without an activity: activityClass is null, so code starting an activity
     * from it has to handle this case.
     */
    NavigateBack(null)
    ;

    public final Class<?> activityClass;

    ActionType(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Linear scan over all constants; a null name matches none, since equalsIgnoreCase returns
     * false for null, and therefore throws.
     */
    public static ActionType withName(String name) {
        for (ActionType type : values()
        ) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown PPC Action Type: " + name);
    }
}
