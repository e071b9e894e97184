package de.cyletix.wms.io.sql;

import static org.junit.Assert.assertEquals;

import de.cyletix.wms.io.util.InvalidCredentialsException;
import de.cyletix.wms.io.util.UnlicensedLoginException;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Settings;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A configured (non-demo) HANA master DB, CWMS_MASTER of the stand-in, reached through the
 * HANA-proxy stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDbTest
{
	@Before
	public void pointAtMasterDb()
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
		settings.save();
		MasterDbClient.reset();
	}

	@Test
	public void registerInstallsLibraryAndAddsDevice() throws Exception
	{
		String uuid = UUID.randomUUID().toString();
		MasterDbClient.get().register(uuid, false);

		String deviceId = Settings.get().deviceId;
		assertEquals(uuid, MasterDbClient.get().query("select deviceUuid from devices where deviceId = ?", Integer.parseInt(deviceId)));
		assertEquals("_" + deviceId, Settings.get().deviceUserId);
	}

	@Test(expected = UnlicensedLoginException.class)
	public void seededUserWithoutLicenceIsRefused() throws Exception
	{
		MasterDbClient.get().register(UUID.randomUUID().toString(), false);
		MasterDbClient.get().login(Settings.get().deviceId, "worker", "secret");
	}

	@Test(expected = InvalidCredentialsException.class)
	public void wrongPasswordIsRefused() throws Exception
	{
		MasterDbClient.get().login(Settings.get().deviceId, "worker", "wrong");
	}
}
