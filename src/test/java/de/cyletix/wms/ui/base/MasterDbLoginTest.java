/*
 * Exercises the settings screen's master DB path and the login checks that follow it. The first
 * test fills the HANA form field by field and saves. It then reads the devices table through
 * MasterDbClient to see that the saved device id maps to this device's UUID. Next it expects a
 * licence error, and a login failure after a wrong password. The second test logs in through
 * IfCompany and logs out through the main menu's back-press confirmation. It then expects the same
 * failure text for a wrong password.
 */
package de.cyletix.wms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A configured HANA master DB, CWMS_MASTER of the stand-in, reached through the HANA-proxy
 * stand-in: the settings register the device, and the licence check refuses a user without a
 * licence.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDbLoginTest
{
	@Test
	public void savedSettingsRegisterDeviceAndUnlicensedLoginIsRefused() throws Exception
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.masterDbTypeHanaButton).performClick();
		Ui.type(settings, R.id.masterDbHostEditText, "localhost");
		Ui.type(settings, R.id.masterDbPortEditText, "3306");
		Ui.type(settings, R.id.masterDbUsernameEditText, "demo");
		Ui.type(settings, R.id.masterDbPasswordEditText, "demo");
		Ui.type(settings, R.id.masterDbNameEditText, "CWMS_MASTER");
		Ui.type(settings, R.id.masterDbHanaProxyHostEditText, "localhost");
		// The proxy port comes from the hanaproxy.port system property, falling back to 8090 when
		// that property is unset.
		Ui.type(settings, R.id.masterDbHanaProxyPortEditText, System.getProperty("hanaproxy.port", "8090"));
		settings.findViewById(R.id.saveButton).performClick();
		// The device row is only queried once the settings screen is finishing, so the save has
		// completed its work first.
		Ui.waitFor(settings::isFinishing);

		String deviceId = Settings.get().deviceId;
		assertEquals(ExternalStorage.get().getDeviceUuid(),
				MasterDbClient.get().query("select deviceUuid from devices where deviceId = ?", Integer.parseInt(deviceId)));

		LoginActivity login = Ui.login("SL", "worker", "secret");
		assertTrue(Ui.dialogText().contains(settings.getString(R.string.error_login_license)));

		// The licence dialog is closed before the retry on the same login screen, this time with a
		// wrong password.
		ShadowDialog.getLatestDialog().dismiss();
		Ui.type(login, R.id.passwordEditText, "wrong");
		login.findViewById(R.id.loginButton).performClick();
		assertTrue(Ui.dialogText().contains("Login failed for user: worker"));
	}

	@Test
	public void wrongPasswordAfterLogoutShowsInvalidCredentials() throws Exception
	{
		IfCompany.login();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Back on the main menu opens a confirmation dialog; its positive button logs out and
		// leads to the login screen.
		menu.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.next(menu, LoginActivity.class);

		Ui.login("IF", "worker", "wrong");
		assertTrue(Ui.dialogText().contains("Login failed for user: worker"));
	}
}
