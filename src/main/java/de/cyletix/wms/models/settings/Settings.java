/*
 * Root of the persisted settings, read from and written back to ExternalStorage. It holds device,
 * user and company state plus nested options and print settings. update repairs loaded data: it
 * recreates missing print settings and moves the ignoreZplBitmapLimit option into PrintSettings.
 */
package de.cyletix.wms.models.settings;

import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.util.Model;

import java.util.ArrayList;
import java.util.List;

public final class Settings implements Model {

	public boolean useDemoSystem;
	public String lastUsername;
	public String deviceId;
	public String deviceUserId;
	public Database masterDb;
	public Company currentCompany;
	public Options options = new Options();
	public PrintSettings printSettings = new PrintSettings();
	public final List<Company> companies = new ArrayList<>();

	public static Settings get() {
		return ExternalStorage.get().getSettings();
	}

	public void update() {
		var printSettings = this.printSettings;
		// Recreated when absent so callers can always dereference printSettings.
		if (printSettings == null)
			this.printSettings = printSettings = new PrintSettings();

		if (options.ignoreZplBitmapLimit) {
			printSettings.zplIgnoreSizeLimit = true;
			// Clearing the old flag makes the move happen once.
			options.ignoreZplBitmapLimit = false;
		}
	}

	public void save() {
		ExternalStorage.get().setSettings(this);
	}

	public Database getMasterDb() {
		// The demo flag overrides the configured master database.
		return useDemoSystem ?
			Database.DemoSystemMasterDb :
			masterDb;
	}

}
