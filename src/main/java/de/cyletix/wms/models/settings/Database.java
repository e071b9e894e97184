package de.cyletix.wms.models.settings;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Obfuscator;

/**
 * Connection values of a SQL database. MSSQL is reached directly through jTDS, HANA and HP_MSSQL
 * through the HANA proxy at hanaProxyHost:hanaProxyPort. The password is kept obfuscated, as in
 * Login.
 */
public class Database implements Model {

	public enum Type {
		MSSQL,
		HP_MSSQL,
		HANA
	}

	/**
	 * The demo system's master database. It has no fixed address: each value is read from a Java
	 * system property that points it at the demo master database of this machine, with these
	 * defaults: cwms.demo.type (HANA), cwms.demo.host (localhost), cwms.demo.port (3306),
	 * cwms.demo.name (CWMS_DEMO), cwms.demo.user (demo), cwms.demo.password (demo),
	 * cwms.demo.proxyHost (localhost) and cwms.demo.proxyPort (8090).
	 */
	public static final Database DemoSystemMasterDb = demoSystemMasterDb();

	public Type type = Type.MSSQL;
	public String host;
	public String port;
	public String name;
	public String username;
	private String password;
	public String domain;
	public String jtdsEncryption;
	public String hanaProxyHost;
	public String hanaProxyPort;

	private Database() {
	}

	/**
	 * Copies all values of other; null gives an empty MSSQL database.
	 */
	public Database(Database other) {
		if (other == null)
			return;
		type = other.type;
		host = other.host;
		port = other.port;
		name = other.name;
		username = other.username;
		password = other.password;
		domain = other.domain;
		jtdsEncryption = other.jtdsEncryption;
		hanaProxyHost = other.hanaProxyHost;
		hanaProxyPort = other.hanaProxyPort;
	}

	private static Database demoSystemMasterDb() {
		Database db = new Database();
		db.type = Type.valueOf(System.getProperty("cwms.demo.type", "HANA"));
		db.host = System.getProperty("cwms.demo.host", "localhost");
		db.port = System.getProperty("cwms.demo.port", "3306");
		db.name = System.getProperty("cwms.demo.name", "CWMS_DEMO");
		db.username = System.getProperty("cwms.demo.user", "demo");
		db.setPassword(System.getProperty("cwms.demo.password", "demo"));
		db.hanaProxyHost = System.getProperty("cwms.demo.proxyHost", "localhost");
		db.hanaProxyPort = System.getProperty("cwms.demo.proxyPort", "8090");
		return db;
	}

	public Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password == null ? null : Obfuscator.obfuscateString(password);
	}

	public String getPassword() {
		return Obfuscator.deObfuscateStringIfNeeded(password);
	}

	public String getDomain() {
		return domain;
	}

	public String getJtdsEncryption() {
		return jtdsEncryption;
	}

	public String description() {
		String description = type + " " + username + "@" + host + ":" + port + "/" + name;
		return type == Type.MSSQL ? description : description + " via " + hanaProxyHost + ":" + hanaProxyPort;
	}

}
