/*
 * Configured task button whose type decides how a press changes the execution status.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.util.Model;

public class ButtonConfig implements Model {
    public String id;
    public ButtonType type;
    public String startTitle;
    public String stopTitle;
    public String department;
    public String routeStage;

    public ExecutionStatus newStatus(ExecutionStatus oldStatus) {
        // Normal, Preparation and Fault toggle: a press while already in their status returns
        // None, otherwise it switches into it, e.g. Fault pressed while Started gives Fault; Stop
        // always gives None, and type None keeps the old status.
        switch (type) {
            case Normal:
                return (oldStatus == ExecutionStatus.Started ? ExecutionStatus.None : ExecutionStatus.Started);
            case Preparation:
                return (oldStatus == ExecutionStatus.Preparation ? ExecutionStatus.None : ExecutionStatus.Preparation);
            case Fault:
                return (oldStatus == ExecutionStatus.Fault ? ExecutionStatus.None : ExecutionStatus.Fault);
            case Stop:
                return ExecutionStatus.None;
            default:
                return oldStatus;
        }
    }
}
