/*
 * Two button states with a case-insensitive lookup by name that throws IllegalArgumentException
 * for unknown or null names.
 */
package de.cyletix.wms.models.ppc;

public enum ButtonState {
    Start,
    Stop;

    public static ButtonState withName(String name) {
        for (ButtonState state : values()) {
            if (state.name().equalsIgnoreCase(name)) { return state; }
        }
        throw new IllegalArgumentException("No such button state: " + name);
    }
}
