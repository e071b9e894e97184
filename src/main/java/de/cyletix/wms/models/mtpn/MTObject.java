/*
 * Target of a Task, giving its code, name, display code, type and barcode.
 */
package de.cyletix.wms.models.mtpn;

import de.cyletix.wms.util.Model;

public interface MTObject extends Model {
	String getMTObjectCode();

	String getMTObjectName();

	String getMTObjectDisplayCode();

	ObjectType getMTObjectType();

	String getMTObjectBarcode();
}
