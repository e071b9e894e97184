/*
 * Unchecked error that a Task throws for an empty or out-of-range interval value; the message
 * names both the type and the value.
 */
package de.cyletix.wms.models.mtpn;

class InvalidIntervalValueException extends RuntimeException {
	private final IntervalType type;
	private final String value;

	InvalidIntervalValueException(IntervalType type, String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String getMessage() {
		return "Invalid value '" + value + "' for interval type " + type + ".";
	}
}
