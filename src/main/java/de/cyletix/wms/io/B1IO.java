package de.cyletix.wms.io;

import de.cyletix.wms.io.b1if.B1IFOutputClient;
import de.cyletix.wms.io.sl.SlInputClient;
import de.cyletix.wms.io.sl.SlOutputClient;
import de.cyletix.wms.io.sql.B1SqlInputClient;
import de.cyletix.wms.io.util.NoSlCredentialsFoundException;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.settings.ApiConnection;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.Str;

/**
 * Hands out the I/O clients of the current company and login. A company with an SQL database is
 * read through SQL, one without through the Service Layer. Documents are written through the
 * Service Layer or the Integration Framework, as the company's API type says. The clients are made
 * by resetIoClients at login, or on first use after a process restart from the stored login.
 */
public final class B1IO {

	private static B1InputClient inputClient;
	private static B1OutputClient outputClient;
	private static B1SqlInputClient sqlInputClient;
	private static SlInputClient slInputClient;

	private B1IO() {
	}

	/**
	 * Replaces all clients with new ones for Settings.currentCompany and the login in
	 * RuntimeStorage. The Service Layer user comes from the login, else from the company's API
	 * connection; without one an SL company throws.
	 */
	public static void resetIoClients() throws NoSlCredentialsFoundException {
		inputClient = null;
		outputClient = null;
		sqlInputClient = null;
		slInputClient = null;

		Company company = Settings.get().currentCompany;
		Login login = RuntimeStorage.get().getLogin();
		ApiConnection api = company.api;

		B1SqlInputClient sql = company.db == null ? null : new B1SqlInputClient(company.db, new B1Cache());
		SlInputClient sl = null;
		B1OutputClient out;
		if (api.type == ApiConnection.Type.SL) {
			String username = Str.ifEmpty(login.apiUser, api.username);
			String password = Str.ifEmpty(login.getApiPass(), api.getPassword());
			if (Str.empty(username) || Str.empty(password)) {
				throw new NoSlCredentialsFoundException();
			}
			sl = new SlInputClient(api.url, api.id, username, password);
			out = new SlOutputClient(username, password, api.url, api.id);
		} else {
			out = new B1IFOutputClient(api.url, api.id);
		}

		sqlInputClient = sql;
		slInputClient = sl;
		inputClient = sql != null ? sql : sl;
		outputClient = out;
	}

	/**
	 * After a process restart the login is restored from RuntimeStorage, but the clients are not:
	 * they are made again here on first use.
	 */
	private static void ensureClients() {
		if (outputClient != null || RuntimeStorage.get().getLogin() == null || Settings.get().currentCompany == null) {
			return;
		}
		try {
			resetIoClients();
		} catch (NoSlCredentialsFoundException | IllegalArgumentException e) {
			// Not logged: logging asks isReady for its debug info. The clients stay unset, so
			// isReady reports false.
		}
	}

	public static boolean isReady() {
		ensureClients();
		// After a logout or a refused login the last session's clients remain, but no login.
		return inputClient != null && outputClient != null && RuntimeStorage.get().getLogin() != null;
	}

	public static B1InputClient in() {
		ensureClients();
		return inputClient;
	}

	public static B1OutputClient out() {
		ensureClients();
		return outputClient;
	}

	/**
	 * Null when the company has no SQL database.
	 */
	public static B1SqlInputClient getSqlInputClient() {
		ensureClients();
		return sqlInputClient;
	}

	/**
	 * The Service Layer client, which also logs in for the output client. Null when the company
	 * writes through the Integration Framework.
	 */
	public static SlInputClient getSlInputClient() {
		ensureClients();
		return slInputClient;
	}

	public static boolean hasSqlInputClient() {
		return getSqlInputClient() != null;
	}

	/**
	 * True when master data and documents are read through the Service Layer.
	 */
	public static boolean hasSlInputClient() {
		return in() != null && in() == slInputClient;
	}

	/**
	 * SQL reads stock directly; the Service Layer only when it runs the app's SQL queries.
	 */
	public static boolean canQueryStock() {
		return hasSqlInputClient() || hasSlInputClient() && RuntimeStorage.get().hasSlSql();
	}
}
