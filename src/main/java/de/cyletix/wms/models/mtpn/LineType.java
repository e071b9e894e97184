/*
 * Line kind that each TaskType carries as its lineType field.
 */
package de.cyletix.wms.models.mtpn;

public enum LineType {
	Text, Checkbox, Selection
}
