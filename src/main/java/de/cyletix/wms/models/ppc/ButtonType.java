/*
 * Kinds of buttons; timeType maps Normal and Stop to the Normal time type, Preparation and Fault
 * to their own, and None to null.
 */
package de.cyletix.wms.models.ppc;

public enum ButtonType {
    Normal,
    Stop,
    Preparation,
    Fault,
    None;

    public TimeType timeType() {
        switch (this) {
            case Normal:
            case Stop:
                return TimeType.Normal;
            case Preparation:
                return TimeType.Preparation;
            case Fault:
                return TimeType.Fault;
            default:
                return null;
        }
    }
}
