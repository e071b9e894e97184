/*
 * Kind returned by MTObject.getMTObjectType, either item or resource.
 */
package de.cyletix.wms.models.mtpn;

public enum ObjectType {
	Item, Resource
}
