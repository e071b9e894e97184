package de.cyletix.wms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.DemoSystem;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.Fn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		DemoSystem.install();
	}

	private static LoginActivity typeLogin(String companyId, String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.waitFor(() -> login.findViewById(R.id.loginButton).isEnabled());
		Spinner<Company> companies = login.findViewById(R.id.companySpinner);
		companies.setSelectedItem(Fn.find(companies.getItems(), c -> c.id.equals(companyId)));
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void seededUserLogsInToMainMenuWithTestingLicenceModules()
	{
		LoginActivity login = typeLogin("IF", "worker", "secret");
		MainMenuActivity menu = Ui.next(login, MainMenuActivity.class);

		assertFalse(RuntimeStorage.get().getWarehouses().isEmpty());
		int modules = Module.modulesForLicenses(Profile.prof.testingLicenses).size();
		assertEquals(modules, ((GridView) menu.findViewById(R.id.tilesGridView)).getAdapter().getCount());
	}

	@Test
	public void wrongPasswordShowsInvalidCredentials()
	{
		typeLogin("IF", "worker", "wrong");
		assertTrue(Ui.dialogText().contains("InvalidCredentialsException"));
	}
}
