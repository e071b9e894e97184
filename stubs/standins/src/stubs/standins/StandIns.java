/*
 * Launcher of the stand-ins for the app's back ends on this machine. start() (re)creates the
 * stand-in databases in MariaDB: the user demo/demo, the master DBs CWMS_DEMO and CWMS_MASTER from
 * stubs/erp-db/master/*.sql and the company DBs SBO_SL, SBO_IF, SBO_NOSQL, SBO_PPC, SBO_CHEESE and SBO_GSVT from
 * stubs/erp-db/*.sql (files in name order, run as root with ANSI_QUOTES,PIPES_AS_CONCAT), then
 * starts each stand-in server whose port isn't listening yet, and installs the app's SQL library on
 * the demo system's databases (de.cyletix.wms.io.sql.DemoSystem, run under Robolectric). When the proxy's port already
 * listens, another process runs the stand-ins on its databases, and these are left as they are. MariaDB is reached at
 * mariadb.host:mariadb.port as mariadb.user/mariadb.password (system properties; defaults
 * localhost:3306, root, empty password).
 */
package stubs.standins;

import de.cyletix.wms.io.sql.DemoSystem;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubs.b1if.B1If;
import stubs.hanaproxy.HanaProxy;
import stubs.printer.Printer;
import stubs.servicelayer.ServiceLayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

public class StandIns
{
	private static final String[] MASTER_DBS = {"CWMS_DEMO", "CWMS_MASTER"};
	private static final String[] COMPANY_DBS = {"SBO_SL", "SBO_IF", "SBO_NOSQL", "SBO_PPC", "SBO_CHEESE", "SBO_GSVT"};

	private static boolean started;

	public static synchronized void start()
	{
		AndroidHttp.allowPatch();
		if (started || listening(Integer.getInteger("hanaproxy.port", 8090)))
			return;
		try
		{
			try
			{
				setUpDatabases();
			}
			finally
			{
				// Started even when a script failed, so that its error is the only one.
				int hanaProxyPort = Integer.getInteger("hanaproxy.port", 8090);
				if (!listening(hanaProxyPort))
					HanaProxy.start(hanaProxyPort);
				int serviceLayerPort = Integer.getInteger("servicelayer.port", 50000);
				if (!listening(serviceLayerPort))
					ServiceLayer.start(serviceLayerPort);
				int b1ifPort = Integer.getInteger("b1if.port", 8091);
				if (!listening(b1ifPort))
					B1If.start(b1ifPort);
				// The other stand-ins (printers) start here,
				// each like the proxy: if (!listening(port)) X.start(port);
				int zplPrinterPort = Integer.getInteger("zplprinter.port", 9100);
				if (!listening(zplPrinterPort))
					Printer.start("zpl", "zpl", zplPrinterPort);
				int printServicePort = Integer.getInteger("printservice.port", 9110);
				if (!listening(printServicePort))
					Printer.start("doc", "json", printServicePort);
			}
			Result demoSystem = JUnitCore.runClasses(DemoSystem.class);
			if (!demoSystem.wasSuccessful())
				throw new IllegalStateException("The demo system's SQL library failed to install: " + demoSystem.getFailures().get(0).getMessage(), demoSystem.getFailures().get(0).getException());
		}
		catch (IOException | SQLException e)
		{
			throw new IllegalStateException("Stand-ins failed to start: " + e.getMessage(), e);
		}
		started = true;
	}

	public static void main(String[] args) throws InterruptedException
	{
		start();
		System.out.println("Stand-ins running; Ctrl-C ends them.");
		Thread.currentThread().join();
	}

	static boolean listening(int port)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static void setUpDatabases() throws IOException, SQLException
	{
		Properties properties = new Properties();
		properties.setProperty("user", System.getProperty("mariadb.user", "root"));
		properties.setProperty("password", System.getProperty("mariadb.password", ""));
		properties.setProperty("allowMultiQueries", "true");
		String url = "jdbc:mariadb://" + System.getProperty("mariadb.host", "localhost") + ":" + System.getProperty("mariadb.port", "3306") + "/";
		File dir = new File(System.getProperty("standins.erpdb", "stubs/erp-db"));
		try (Connection root = new org.mariadb.jdbc.Driver().connect(url, properties); Statement st = root.createStatement())
		{
			st.execute("set sql_mode = concat(@@sql_mode, ',ANSI_QUOTES,PIPES_AS_CONCAT')");
			st.execute("create user if not exists 'demo'@'%' identified by 'demo'");
			for (String db : MASTER_DBS)
				createDatabase(root, db, new File(dir, "master"));
			for (String db : COMPANY_DBS)
				createDatabase(root, db, dir);
		}
	}

	private static void createDatabase(Connection root, String db, File scripts) throws IOException, SQLException
	{
		try (Statement st = root.createStatement())
		{
			st.execute("drop database if exists " + db);
			st.execute("create database " + db + " character set utf8mb4");
			st.execute("grant all privileges on " + db + ".* to 'demo'@'%'");
		}
		root.setCatalog(db);
		File[] files = scripts.listFiles((d, name) -> name.endsWith(".sql"));
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files)
		{
			String sql = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			if (sql.isBlank())
				continue;
			try (Statement st = root.createStatement())
			{
				// Each statement of the file is one result; an error shows when its turn comes.
				st.execute(sql);
				while (st.getMoreResults() || st.getUpdateCount() != -1)
				{
				}
			}
			catch (SQLException e)
			{
				throw new SQLException(file + " in " + db + ": " + e.getMessage(), e);
			}
		}
	}
}
