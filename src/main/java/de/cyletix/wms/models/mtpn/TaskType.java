/*
 * Code, name and LineType that a Task refers to through its type field.
 */
package de.cyletix.wms.models.mtpn;

import de.cyletix.wms.util.Model;

public class TaskType implements Model {
	public final String code;
	public final String name;
	public final LineType lineType;

	public TaskType(String code, String name, LineType lineType) {
		this.code = code;
		this.name = name;
		this.lineType = lineType;
	}
}
