/*
 * Recurring task on an MTObject. The constructor splits the comma-separated interval value into
 * one parsed list for the task's interval type, and it throws InvalidIntervalValueException when
 * that list is empty or holds a value outside its range. After a run, updateNextExecution takes
 * the Execution and finds the first listed point later than it. It writes that point into
 * nextExecutionDate, and for TimeOfDay into nextExecutionTime, wrapping to the first entry in the
 * following day, week, month or year. Both Date objects are changed in place.
 */
package de.cyletix.wms.models.mtpn;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.NF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Task implements Model, B1Writable {
	public final List<TaskLine> lines = new ArrayList<>();
	public final String code;
	public final String name;
	public final String description;
	public final TaskType type;
	public final MTObject object;
	public final IntervalType intervalType;
	final String intervalValue;
	public final Date nextExecutionDate;
	public final Date nextExecutionTime;
	public final List<String> responsibleEmployees;
	public final boolean needsTwoEmployees;

	/**
	 * Only the list that matches intervalType is filled; the others stay null.
	 */
	private List<Integer> monthsOfYear;
	private List<Integer> weeksOfYear;
	private List<Integer> daysOfMonth;
	private List<Integer> daysOfWeek;
	private List<Date> timesOfDay;

	public Task(String code, String name, String description, TaskType type, MTObject object,
							IntervalType intervalType, String intervalValue, Date nextExecutionDate,
							Date nextExecutionTime, String responsibleEmployees, boolean needsTwoEmployees) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.type = type;
		this.object = object;
		this.intervalType = intervalType;
		this.intervalValue = intervalValue;
		this.nextExecutionDate = nextExecutionDate;
		this.nextExecutionTime = nextExecutionTime;
		// Splits on commas with any spaces or extra commas around them, then sorts ignoring case,
		// so "Bob, alice" gives [alice, Bob]; the resulting list is fixed-size.
		List<String> list = Arrays.asList(responsibleEmployees.split("[ ,]*,[ ,]*"));
		Collections.sort(list, String::compareToIgnoreCase);
		this.responsibleEmployees = list;
		this.needsTwoEmployees = needsTwoEmployees;

		// Splits on a comma followed by optional spaces, so "1, 3,5" gives three parts.
		List<String> intervalParts = Arrays.asList(intervalValue.split(", *"));

		switch (intervalType) {
			case TimeOfDay:
				timesOfDay = Fn.map(intervalParts, DF::parseTime);
				// Any part that parses to null rejects the whole value.
				if (timesOfDay.isEmpty() || timesOfDay.contains(null)) {
					throw new InvalidIntervalValueException(intervalType, intervalValue);
				}
				break;
			case DayOfWeek:
				// Shifts the input range 0 to 6 onto Calendar.DAY_OF_WEEK, where Sunday is 1, so
				// "1, 3" is stored as [2, 4].
				daysOfWeek = Fn.map(intervalParts, s -> NF.parseInt(s) + 1);
				if (daysOfWeek.isEmpty() || Fn.exists(daysOfWeek, i -> i < 1 || i > 7)) {
					throw new InvalidIntervalValueException(intervalType, intervalValue);
				}
				break;
			case DayOfMonth:
				daysOfMonth = Fn.map(intervalParts, NF::parseInt);
				if (daysOfMonth.isEmpty() || Fn.exists(daysOfMonth, i -> i < 1 || i > 31)) {
					throw new InvalidIntervalValueException(intervalType, intervalValue);
				}
				break;
			case WeekOfYear:
				weeksOfYear = Fn.map(intervalParts, NF::parseInt);
				if (weeksOfYear.isEmpty() || Fn.exists(weeksOfYear, i -> i < 1 || i > 52)) {
					throw new InvalidIntervalValueException(intervalType, intervalValue);
				}
				break;
			case MonthOfYear:
				// Shifts the input months 1 to 12 onto the zero-based Calendar.MONTH, so "3,12" is
				// stored as [2, 11].
				monthsOfYear = Fn.map(intervalParts, s -> NF.parseInt(s) - 1);
				if (monthsOfYear.isEmpty() || Fn.exists(monthsOfYear, i -> i < 0 || i > 11)) {
					throw new InvalidIntervalValueException(intervalType, intervalValue);
				}
				break;
			default:
				// nothing to do
		}
	}

	public void updateNextExecution(Execution lastExecution) {
		// Starts from the execution's date, not from the current date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastExecution.date);

		switch (intervalType) {
			case TimeOfDay:
				Date time = lastExecution.time;

				// With times 08:00 and 14:00 and a run at 15:00, no later time exists, so the date
				// moves one day and the time becomes 08:00.
				Date next = next(timesOfDay, time);

				if (next == null) {
					calendar.add(Calendar.DATE, 1);
					nextExecutionTime.setTime(timesOfDay.get(0).getTime());
				}
				else {
					nextExecutionTime.setTime(next.getTime());
				}
				break;
			case DayOfWeek:
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				Integer nextDay = next(daysOfWeek, dayOfWeek);

				if (nextDay == null) {
					// With [2, 4] and a run on Thursday (5), nothing is later, so the date moves 7
					// + 2 - 5 = 4 days to Monday; a run on Tuesday moves one day to Wednesday.
					calendar.add(Calendar.DATE, 7 + daysOfWeek.get(0) - dayOfWeek);
				}
				else {
					calendar.add(Calendar.DATE, nextDay - dayOfWeek);
				}
				break;
			case DayOfMonth:
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				nextDay = next(daysOfMonth, dayOfMonth);

				if (nextDay == null) {
					// Moves to the next month first, then sets the first listed day.
					calendar.add(Calendar.MONTH, 1);
					calendar.set(Calendar.DAY_OF_MONTH, daysOfMonth.get(0));
				}
				else {
					calendar.set(Calendar.DAY_OF_MONTH, nextDay);
				}
				break;
			case WeekOfYear:
				int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
				Integer nextWeek = next(weeksOfYear, weekOfYear);

				if (nextWeek == null) {
					calendar.add(Calendar.YEAR, 1);
					calendar.set(Calendar.WEEK_OF_YEAR, weeksOfYear.get(0));
				}
				else {
					calendar.set(Calendar.WEEK_OF_YEAR, nextWeek);
				}

				// Lands on the Monday of the chosen week; MonthOfYear likewise lands on the first
				// day of the chosen month.
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				break;
			case MonthOfYear:
				int monthOfYear = calendar.get(Calendar.MONTH);
				Integer nextMonth = next(monthsOfYear, monthOfYear);

				if (nextMonth == null) {
					calendar.add(Calendar.YEAR, 1);
					calendar.set(Calendar.MONTH, monthsOfYear.get(0));
				}
				else {
					calendar.set(Calendar.MONTH, nextMonth);
				}

				calendar.set(Calendar.DAY_OF_MONTH, 1);
				break;
		}

		// Mutates the shared Date object instead of replacing it, because the field is final.
		nextExecutionDate.setTime(calendar.getTimeInMillis());
	}

	/**
	 * Returns the first entry in list order that is greater than value, or null if there is none.
	 * Together with the wrap to get(0), this gives the next point only when the interval value is
	 * written in ascending order.
	 */
	private <T extends Comparable<T>> T next(List<T> list, T value) {
		return Fn.find(list, o -> o.compareTo(value) > 0);
	}

	@Override
	public Object[][] writableNodes() {
		// Writes only the code, the two next-execution values and the lines, not the schedule
		// itself.
		return new Object[][] {
				{"code", code},
				{"nextExecutionDate", nextExecutionDate},
				{"nextExecutionTime", DF.formatTime(nextExecutionTime)},
				{"lines", new B1WritableList("line", lines)}
		};
	}
}
