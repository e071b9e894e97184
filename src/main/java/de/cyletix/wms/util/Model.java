/*
 * Declares no members, so implementing it adds no methods to a type and serves only as a type
 * marker.
 */
package de.cyletix.wms.util;

@SuppressWarnings("unused")
public interface Model {

}
