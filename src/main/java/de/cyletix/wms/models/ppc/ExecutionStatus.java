/*
 * Execution status of a task, mapped by timeType to a TimeType, with None giving null. toString
 * returns a localized label from the app's string resources instead of the constant name, so code
 * needing the name must call name().
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.R;
import de.cyletix.wms.util.App;

public enum ExecutionStatus {
    None,
    Started,
    Preparation,
    Fault;

    public TimeType timeType() {
        switch (this) {
            case Started:
                return TimeType.Normal;
            case Preparation:
                return TimeType.Preparation;
            case Fault:
                return TimeType.Fault;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case Started:
                return App.app.getString(R.string.ppc_exec_status_start);
            case Preparation:
                return App.app.getString(R.string.ppc_exec_status_prep);
            case Fault:
                return App.app.getString(R.string.ppc_exec_status_fault);
            case None:
                return App.app.getString(R.string.ppc_exec_status_none);
            default:
                return this.name();
        }
    }
}
