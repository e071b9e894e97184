/*
 * Main menu that shows one tile per module of the current login, after removing modules that do
 * not apply to the active profile. The header names the company and, for a user login, the user.
 * Resuming opens the options screen while a required department is missing. Back asks whether to
 * log out instead of leaving.
 */
package de.cyletix.wms.ui.base;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.TileMenuActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends TileMenuActivity {

	@Override
	protected void onCreate(IntentDecoder ints) {
		super.onCreate(ints);

		setHeaderText();

		// Filters a copy, so the module list in runtime storage keeps every module.
		List<Module> modules = new ArrayList<>(RuntimeStorage.get().getModules());
		if (Profile.prof == Profile.ICE) {
			modules.remove(Module.PRINT);
		}
		if (Profile.prof == Profile.KLEIN) {
			modules.remove(Module.IGN);
			modules.remove(Module.IGE);
			modules.remove(Module.DLN);
		}
		setTiles(Fn.map(modules, MainMenuTile::new));
	}

	private void setHeaderText() {
		TextView textview = findViewById(R.id.headerTextView);
		String companyId = Settings.get().currentCompany.id;
		Login login = RuntimeStorage.get().getLogin();
		// A device login shows only the company id. A user login shows it with the login name, as
		// "C01 | name".
		if (login.isDevice()) {
			textview.setText(companyId);
		} else {
			textview.setText(String.format("%s | %s", companyId, login.name));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This check repeats on every resume, so the options screen keeps opening until a
		// department is set.
		if (Module.hasPpcOnly() && Options.opts.ppcDepartment == null) {
			OptionsActivity.start(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving goes through the logout prompt; declining keeps the menu open.
		Alert.prompt(this, R.string.menu_prompt_msg_logout, this::logout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.option_options) {
			OptionsActivity.start(this);
			return true;
		}
		if (id == R.id.option_bluetooth) {
			Intent i = new Intent(this, BleDevicesActivity.class);
			startActivity(i);
			return true;
		}
		if (id == R.id.option_printSettings) {
			Intent i = new Intent(this, PrintSettingsActivity.class);
			startActivity(i);
			return true;
		}
		if (id == R.id.option_labels) {
			Intent i = new Intent(this, LabelsActivity.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean showActionBarLogo() {
		return true;
	}

}
