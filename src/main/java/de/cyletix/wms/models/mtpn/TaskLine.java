/*
 * Named value attached to a task or an execution. When written, a Boolean value becomes Y or N.
 * Equality and the hash use only the name, so two lines with the same name and different values
 * count as equal, for example in List.contains.
 */
package de.cyletix.wms.models.mtpn;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class TaskLine implements Model, B1Writable {
	public final String name;
	/**
	 * Mutable, unlike name; a null value is written unchanged.
	 */
	public /* @Nullable */ Object value;

	public TaskLine(String name, /* @Nullable */ Object value) {
		this.name = name;
		this.value = value;
	}


	@Override
	public Object[][] writableNodes() {
		return new Object[][] {
				{"name", name},
				{"value", value instanceof Boolean ? (((boolean)value) ? "Y" : "N") : value}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TaskLine taskLine = (TaskLine) o;
		return name.equals(taskLine.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}
}
