package de.cyletix.wms.io.b1if;

import static org.junit.Assert.fail;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.io.util.UnlicensedLoginException;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.async.AsyncHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The worker's login to company IF (read over SQL, written through the Integration Framework
 * stand-in) on the configured master DB CWMS_MASTER of the stand-in. No licence is stored there, so
 * the login is refused; the state that a successful login leaves (login, modules, current company)
 * is then set behind that check.
 */
public final class IfCompany
{
	public interface Call
	{
		AsyncHandle<?> start(Runnable done, ExceptionHandler failed);
	}

	/** Runs the call and the main loop until it answers; its exception is thrown. */
	public static void await(Call call) throws Exception
	{
		Exception[] error = new Exception[1];
		boolean[] done = new boolean[1];
		call.start(() -> done[0] = true, e -> error[0] = e);
		Ui.waitFor(() -> done[0] || error[0] != null);
		if (error[0] != null)
			throw error[0];
	}

	public static void login() throws Exception
	{
		Database db = new Database(null);
		db.type = Database.Type.HANA;
		db.host = "localhost";
		db.port = "3306";
		db.name = "CWMS_MASTER";
		db.username = "demo";
		db.setPassword("demo");
		db.hanaProxyHost = "localhost";
		db.hanaProxyPort = System.getProperty("hanaproxy.port", "8090");
		Settings settings = Settings.get();
		settings.useDemoSystem = false;
		settings.masterDb = db;
		MasterDbClient.reset();
		MasterDbClient.get().register(UUID.randomUUID().toString(), false);
		List<Company> companies = new ArrayList<>();
		await((done, failed) -> MasterDbClient.get().getCompanies(c -> {
			companies.addAll(c);
			done.run();
		}, failed));
		settings.currentCompany = Fn.find(companies, c -> c.id.equals("IF"));
		settings.save();
		Profile.set(settings.currentCompany);
		try {
			MasterDbClient.get().login(settings.deviceId, "worker", "secret");
			fail("The worker has a licence.");
		} catch (UnlicensedLoginException e) {
			RuntimeStorage.get().setModules(Module.modulesForLicenses(Profile.prof.testingLicenses));
		}
		B1IO.resetIoClients();
		await((done, failed) -> B1IO.in().initialize(false, done, failed));
	}
}
