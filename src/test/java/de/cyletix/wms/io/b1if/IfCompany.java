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
import de.cyletix.wms.util.Fn;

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
	public static void login() throws Exception
	{
		login("IF");
	}

	/** The same for another company of the master DB that is written through the Integration Framework. */
	public static void login(String companyId) throws Exception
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
		List<Company> companies = Ui.await(MasterDbClient.get()::getCompanies);
		settings.currentCompany = Fn.find(companies, c -> c.id.equals(companyId));
		settings.save();
		Profile.set(settings.currentCompany);
		try {
			MasterDbClient.get().login(settings.deviceId, "worker", "secret");
			fail("The worker has a licence.");
		} catch (UnlicensedLoginException e) {
			RuntimeStorage.get().setModules(Module.modulesForLicenses(Profile.prof.testingLicenses));
		}
		B1IO.resetIoClients();
		Ui.await((done, failed) -> B1IO.in().initialize(false, () -> done.run(null), failed));
	}
}
