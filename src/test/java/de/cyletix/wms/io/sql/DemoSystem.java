package de.cyletix.wms.io.sql;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.SqlLib;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;

/**
 * The demo system's own setup: the app doesn't install its SQL library there, so this installs it
 * with the app's SqlLib on the stand-in's demo master DB and on its company DBs, then switches the
 * settings to the demo system. SqlLib skips a library that is already up to date.
 */
public final class DemoSystem
{
	public static final String[] COMPANY_DBS = { "SBO_SL", "SBO_IF" };

	public static void install() throws QueryException
	{
		Database master = Database.DemoSystemMasterDb;
		new SqlLib(new SqlClient(master), R.raw.masterdb_lib).initOrUpdate(false);
		for (String name : COMPANY_DBS) {
			Database db = new Database(master);
			db.name = name;
			SqlClient client = new SqlClient(db);
			RuntimeStorage.get().setSboVersion(((Number) client.query("select \"Version\" from cinf")).intValue());
			new SqlLib(client, R.raw.companydb_lib).initOrUpdate(false);
		}
		RuntimeStorage.reset();

		Settings settings = Settings.get();
		settings.useDemoSystem = true;
		settings.save();
		MasterDbClient.reset();
	}
}
