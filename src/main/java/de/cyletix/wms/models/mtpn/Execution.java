/*
 * One recorded run of a Task. It copies the task's schedule fields through the Task constructor
 * and adds an id, a date, a time, the employees, comments and its own lines for writing. Because
 * the task's Date objects are passed on rather than copied, a later updateNextExecution changes
 * the dates seen here as well.
 */
package de.cyletix.wms.models.mtpn;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Execution extends Task implements Model, B1Writable {
	/**
	 * This list hides Task.lines, so writableNodes here writes this execution's lines, not the
	 * task's.
	 */
	public final List<TaskLine> lines = new ArrayList<>();
	public final int id;
	private final Task originalTask;
	public final Date date;
	public final Date time;
	public final String employee;
	public final /* @Nullable */ String employee2;
	public final String comments;

	public Execution(int objectId, Task originalTask, Date date, Date time, String employee,
									 /* @Nullable */ String employee2, String comments) {
		// An empty responsible-employee string becomes a one-entry list holding an empty string,
		// and needsTwoEmployees is true exactly when employee2 is given. The Task constructor
		// parses intervalValue again, so an invalid value also throws here.
		super(originalTask.code, originalTask.name, originalTask.description, originalTask.type, originalTask.object,
				originalTask.intervalType, originalTask.intervalValue, originalTask.nextExecutionDate,
				originalTask.nextExecutionTime, "", employee2 != null);

		this.id = objectId;
		this.originalTask = originalTask;
		this.date = date;
		this.time = time;
		this.employee = employee;
		this.employee2 = employee2;
		this.comments = comments;
	}

	@Override
	public Object[][] writableNodes() {
		// An id of -1 is written as null, and the original task is written as a nested node.
		return new Object[][] {
				{"id", id != -1 ? id : null},
				{"task", originalTask},
				{"date", date},
				{"time", DF.formatTime(time)},
				{"employee", employee},
				{"employee2", employee2},
				{"remarks", comments},
				{"lines", new B1WritableList("line", lines)},
		};
	}
}
