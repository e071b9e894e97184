/*
 * Component issue method of a production-order line, parsed from the SQL codes "B" and "M", with
 * null mapping to None.
 */
package de.cyletix.wms.models.wor;

public enum IssueMethod {
	Backflush,
	Manual,
	None;

	public static IssueMethod fromSql(String issueMethod) {
		if (issueMethod == null)
			return None;

		return switch (issueMethod) {
			case "B" -> Backflush;
			case "M" -> Manual;
			// Any other code, including an empty string, throws instead of defaulting.
			default -> throw new IllegalArgumentException("Unknown component issue method: " + issueMethod);
		};
	}

}
