package de.cyletix.wms.models.settings;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Obfuscator;

/**
 * Connection to the ERP's write interface: the Service Layer (SL) or the Integration Framework
 * (IF). The password is kept obfuscated, as in Login.
 */
public class ApiConnection implements Model {

	public enum Type {
		IF,
		SL
	}

	public String id;
	public String url;
	public String username;
	private String password;
	public Type type;

	public void setPassword(String password) {
		this.password = password == null ? null : Obfuscator.obfuscateString(password);
	}

	public String getPassword() {
		return Obfuscator.deObfuscateStringIfNeeded(password);
	}

	public String description() {
		return type + " " + url + " (" + id + ", " + username + ")";
	}

}
