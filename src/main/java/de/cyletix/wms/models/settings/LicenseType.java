package de.cyletix.wms.models.settings;

/**
 * What a licence grants: the warehouse modules, production control (PPC), or both.
 */
public enum LicenseType {
	WMS,
	PPC,
	WMS_AND_PPC
}
