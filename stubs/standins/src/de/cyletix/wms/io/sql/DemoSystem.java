/*
 * Part of the stand-ins' setup (StandIns.start()): the demo system's stand-in databases come with
 * the app's SQL library, as a demo system does, since the app installs it only on a configured
 * master DB and its companies. This puts it there with the app's own SqlLib, under Robolectric for
 * the app's resources: masterdb_lib on the demo master DB, companydb_lib on the SQL databases of
 * the companies that it lists, each in its dbType and profile. In this package for SqlClient's constructor.
 */
package de.cyletix.wms.io.sql;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.SqlLib;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.RuntimeStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoSystem
{
	@Test
	public void install() throws QueryException
	{
		Database master = Database.DemoSystemMasterDb;
		SqlClient masterClient = new SqlClient(master);
		new SqlLib(masterClient, R.raw.masterdb_lib).initOrUpdate(false);
		List<Database> companies = new ArrayList<>();
		List<Profile> profiles = new ArrayList<>();
		masterClient.iterate("select \"sqlDb\", \"dbType\", \"profile\" from COMPANIES where \"sqlDb\" <> ''", new Object[0], row -> {
			Database db = new Database(master);
			db.name = row.getString(1);
			db.type = Database.Type.valueOf(row.getString(2));
			companies.add(db);
			profiles.add(Profile.parse(row.getString(3)));
		});
		for (Database db : companies) {
			// The library's profile branches follow the company's profile, as at its login.
			Profile.prof = profiles.get(companies.indexOf(db));
			SqlClient client = new SqlClient(db);
			RuntimeStorage.get().setSboVersion(((Number) client.query("select \"Version\" from cinf")).intValue());
			new SqlLib(client, R.raw.companydb_lib).initOrUpdate(false);
		}
		Profile.prof = Profile.DEFAULT;
	}
}
