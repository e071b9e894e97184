/*
 * Checks the app's first start. With no settings yet, the login screen starts the settings screen
 * at once, and that screen opens on the master DB form. The second test selects the tab at index 2
 * and saves. It then pauses and resumes the same login controller and logs in through it. The
 * login screen that was behind the settings screen is thus the one that reaches the main menu.
 */
package de.cyletix.wms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.material.tabs.TabLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstStartOpensSettingsWithMasterDbTab()
	{
		// Code elsewhere reaches the application through App.app, so it must be the very instance
		// that Robolectric created.
		assertSame(App.app, RuntimeEnvironment.getApplication());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen's first act is to start the settings screen, which is read from the
		// shadow's recorded intents.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		// The settings screen is built from that intent, so it starts as the login screen asked.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.masterDbLayout).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.masterDbHostEditText).getVisibility());
	}

	@Test
	public void demoTabSavedThenSeededUserReachesMainMenu()
	{
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		SettingsActivity settings = Ui.next(controller.get(), SettingsActivity.class);
		((TabLayout) settings.findViewById(R.id.configTypeTabLayout)).getTabAt(2).select();
		settings.findViewById(R.id.saveButton).performClick();
		Ui.waitFor(settings::isFinishing);

		// Back on the login screen, Login can't be tapped until the companies have loaded.
		controller.pause().resume();
		assertFalse(controller.get().findViewById(R.id.loginButton).isEnabled());
		// Ui.login is given the controller's own login screen, so the login goes through the
		// resumed instance.
		Ui.next(Ui.login(controller.get(), "SL", "worker", "secret"), MainMenuActivity.class);
	}
}
