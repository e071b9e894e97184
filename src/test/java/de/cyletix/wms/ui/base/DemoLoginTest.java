/*
 * Drives the login screen against the demo system the way a user would. A @Before step switches
 * every test to the demo system. One test logs in with the seeded credentials and checks the main
 * menu it reaches. The other expects the error dialog for a wrong password.
 */
package de.cyletix.wms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login on the demo system, whose master DB is the stand-in's, as a user types it.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLoginTest
{
	@Before
	public void demoSystem() throws Exception
	{
		// Runs before each test, so both logins go to the demo system whatever an earlier test
		// configured.
		Ui.useDemoSystem();
	}


	@Test
	public void seededUserLogsInToMainMenuWithTestingLicenceModules()
	{
		LoginActivity login = Ui.login("IF", "worker", "secret");
		MainMenuActivity menu = Ui.next(login, MainMenuActivity.class);

		assertFalse(RuntimeStorage.get().getWarehouses().isEmpty());
		// The menu must show exactly one tile per module that the testing licences unlock, so the
		// grid adapter's count is compared with the size of that module list.
		int modules = Module.modulesForLicenses(Profile.prof.testingLicenses).size();
		assertEquals(modules, ((GridView) menu.findViewById(R.id.tilesGridView)).getAdapter().getCount());
	}

	@Test
	public void wrongPasswordShowsInvalidCredentials()
	{
		Ui.login("IF", "worker", "wrong");
		// The failure shows the exception's name in the dialog text, not a localised message.
		assertTrue(Ui.dialogText().contains("InvalidCredentialsException"));
	}
}
