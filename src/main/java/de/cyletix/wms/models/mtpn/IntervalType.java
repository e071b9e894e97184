/*
 * Unit in which a Task's interval value lists its execution points.
 */
package de.cyletix.wms.models.mtpn;

public enum IntervalType {
	TimeOfDay, DayOfWeek, DayOfMonth, WeekOfYear, MonthOfYear
}
