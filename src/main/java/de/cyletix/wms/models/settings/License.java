package de.cyletix.wms.models.settings;

/**
 * A licence as read from the master database's licenses table.
 * <p>
 * The issuer's key format and its verification are not part of this code base, so no licence
 * text validates here: isValid() is false for every string, and such a licence carries no type.
 * Licences built from a type alone are the profiles' testing licences (Profile.testingLicenses).
 */
public class License {

	public final LicenseType type;
	public final String text;

	public License(String text) {
		this(null, text);
	}

	public License(LicenseType type, String text) {
		this.type = type;
		this.text = text;
	}

	public boolean isValid() {
		return false;
	}

}
