/*
 * Stand-in for the ERP's Service Layer, the REST (OData) service at /b1s/v2 through which the app
 * writes documents and, for a company without an SQL database, reads its data (io/sl/SlClient and
 * its subclasses). Its store is the company database on MariaDB that the login names (CompanyDB),
 * reached as mariadb.user/mariadb.password at mariadb.host:mariadb.port (system properties;
 * defaults root, empty password, localhost:3306). Entities and their tables: Entities.
 *
 * - POST Login {CompanyDB, UserName, Password} checks the user and password against OUSR
 *   ("USER_CODE", "PASSWORD") and opens a session (cookie B1SESSION); wrong ones answer 401 with
 *   the error JSON. POST Logout ends it. Any other call without a session answers 401.
 * - GET Entity with $select, $filter (see Filter), $orderby, $top, $skip answers {"value":[..]};
 *   GET Entity(key) the entity; GET Entity(key)/AttachmentEntry {"value": n}.
 * - POST of a document entity adds it (see Store) and answers 201 with it as read back; POST of a
 *   user table U_X or of SQLQueries adds the row; PATCH Entity(key) updates fields and lines
 *   (with header B1S-ReplaceCollectionsOnPatch: true, the lines not sent are removed).
 * - CompanyService_GetAdminInfo, PickListsService_UpdateReleasedAllocation, Attachments2
 *   (multipart upload, its lines, /$value of a file) and ItemImages('code')/$value (404 unless the
 *   item names a picture found in the folder servicelayer.pictures).
 * - SQLQueries('code')/List?name=value.. runs the stored SQL on MariaDB with the values as
 *   parameters, after these rewrites of the query dialect: [name] becomes "name", :name becomes a
 *   parameter, then the HANA proxy's rewrites
 *   (stubs.hanaproxy.HanaProxy.rewrite); dates come back as yyyyMMdd.
 * Errors answer {"error":{"code":"..","message":{"lang":"en-us","value":".."}}}.
 */
package stubs.servicelayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.hanaproxy.HanaProxy;
import stubs.servicelayer.Entities.Entity;

public class ServiceLayer
{
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Pattern PATH = Pattern.compile("/b1s/v[12]/(\\w+)(?:\\(('(?:[^']|'')*'|-?\\d+)\\))?(?:/([\\w$]+))?/?");
	private static final Pattern QUERY_PART = Pattern.compile("([^&=]+)=((?:'(?:[^']|'')*'|[^&'])*)");
	private static final Pattern SQL_SEGMENTS = Pattern.compile("'(?:[^']|'')*'|\\[([^\\]]*)\\]|(?<![:\\w]):(\\w+)|[^'\\[:]+|[\\[:]");

	/**
	 * Sessions here last until Logout or until the process ends, although Login reports a
	 * SessionTimeout of 30; the Service Layer itself ends a session after that many idle minutes.
	 */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	public static HttpServer start(int port) throws IOException
	{
		// This is a plain HTTP server, whereas the Service Layer itself serves HTTPS, by default
		// on port 50000, which is also the port main uses when servicelayer.port is unset.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/b1s/", ServiceLayer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "servicelayer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.getInteger("servicelayer.port", 50000));
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		int status = 200;
		Object answer;
		try
		{
			Matcher path = PATH.matcher(decode(ex.getRequestURI().getRawPath()));
			if (!path.matches())
				throw new SlException(404, "-1000", "Invalid resource: " + ex.getRequestURI().getRawPath());
			byte[] body = ex.getRequestBody().readAllBytes();
			String name = path.group(1), method = ex.getRequestMethod();
			if (name.equals("Login"))
				answer = login(ex, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			else
			{
				String session = cookie(ex, "B1SESSION");
				String db = session == null ? null : sessions.get(session);
				if (db == null)
					throw new SlException(401, "301", "Invalid session or session already timeout.");
				if (name.equals("Logout"))
				{
					sessions.remove(session);
					answer = null;
				}
				else
					try (Store store = new Store(connect(db), db))
					{
						answer = call(store, method, name, key(path.group(2)), path.group(3), query(ex.getRequestURI().getRawQuery()), body,
								ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("B1S-ReplaceCollectionsOnPatch"));
					}
			}
			if (answer == null)
				status = 204;
			else if (method.equals("POST") && !name.equals("Login") && path.group(3) == null && !name.contains("Service_"))
				status = 201;
		}
		catch (SlException e)
		{
			status = e.status;
			answer = error(e.code, e.getMessage());
		}
		catch (SQLException | RuntimeException e)
		{
			status = 400;
			answer = error("-1", String.valueOf(e.getMessage()));
		}
		byte[] out = answer instanceof byte[] ? (byte[]) answer : answer == null ? new byte[0] : GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
		if (!(answer instanceof byte[]))
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody())
		{
			o.write(out);
		}
	}

	private static JsonObject error(String code, String message)
	{
		JsonObject text = new JsonObject();
		text.addProperty("lang", "en-us");
		text.addProperty("value", message);
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.add("message", text);
		JsonObject o = new JsonObject();
		o.add("error", error);
		return o;
	}

	static Connection connect(String db) throws SQLException
	{
		Properties properties = new Properties();
		properties.setProperty("user", System.getProperty("mariadb.user", "root"));
		properties.setProperty("password", System.getProperty("mariadb.password", ""));
		properties.setProperty("tinyInt1isBit", "false");
		Connection con = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + System.getProperty("mariadb.host", "localhost") + ":"
				+ System.getProperty("mariadb.port", "3306") + "/" + db, properties);
		try (Statement st = con.createStatement())
		{
			st.execute("set sql_mode = concat(@@sql_mode, ',ANSI_QUOTES,PIPES_AS_CONCAT')");
		}
		return con;
	}

	private static JsonObject login(HttpExchange ex, JsonObject body) throws SQLException
	{
		String db = text(body, "CompanyDB");
		String version;
		boolean valid;
		if (!db.matches("\\w+"))
			throw new SlException(401, "-304", "Invalid company database name");
		try (Store store = new Store(connect(db), db))
		{
			valid = store.row("select 1 as X from \"OUSR\" where \"USER_CODE\" = ? and \"PASSWORD\" = ?", text(body, "UserName"), text(body, "Password")) != null;
			version = String.valueOf(store.row("select \"Version\" from \"CINF\"").get("Version"));
		}
		catch (SQLException e)
		{
			throw new SlException(401, "-304", "Company database " + db + " can't be opened: " + e.getMessage());
		}
		if (!valid)
			throw new SlException(401, "100000027", "Login failed");
		String session = UUID.randomUUID().toString();
		sessions.put(session, db);
		ex.getResponseHeaders().add("Set-Cookie", "B1SESSION=" + session + "; path=/b1s; HttpOnly");
		JsonObject o = new JsonObject();
		o.addProperty("SessionId", session);
		o.addProperty("Version", version);
		o.addProperty("SessionTimeout", 30);
		return o;
	}

	private static String text(JsonObject o, String name)
	{
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private static String cookie(HttpExchange ex, String name)
	{
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : header.split(";"))
			{
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name))
					return kv[1];
			}
		return null;
	}

	/**
	 * Decodes %xx escapes; the app leaves all but space and + unescaped, so other characters arrive
	 * as their UTF-8 bytes, which the HTTP server hands on as ISO-8859-1 characters.
	 */
	private static String decode(String s)
	{
		return s == null ? null : URLDecoder.decode(new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
				.replace("+", "%2B").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8);
	}

	private static Object key(String raw)
	{
		if (raw == null)
			return null;
		return raw.startsWith("'") ? raw.substring(1, raw.length() - 1).replace("''", "'") : (Object) Long.valueOf(raw);
	}

	/** The query options, split at the & outside '...' literals. */
	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
		{
			Matcher m = QUERY_PART.matcher(raw);
			while (m.find())
				q.put(decode(m.group(1)), decode(m.group(2)));
		}
		return q;
	}

	private static Object call(Store store, String method, String name, Object key, String sub, Map<String, String> query, byte[] body, String type,
			String replace)
			throws SQLException, IOException
	{
		JsonObject json = body.length == 0 || type == null || !type.startsWith("application/json") ? new JsonObject()
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		if (name.equals("SQLQueries") && "List".equals(sub))
			return sqlQuery(store, key, query);
		if (name.equals("CompanyService_GetAdminInfo"))
			return adminInfo(store);
		if (name.equals("ItemImages"))
			return picture(store, key);
		Entity e = Entities.get(name.equals("PickListsService_UpdateReleasedAllocation") ? "PickLists" : name);
		if (e == null)
			throw new SlException(404, "-1000", "Unknown entity: " + name);
		if (name.equals("Attachments2") && !method.equals("GET"))
			return Attachments.upload(store, key, body, type);
		if (name.equals("Attachments2") && "$value".equals(sub))
			return Attachments.file(store, key, query.get("filename"));
		if (method.equals("GET"))
		{
			if (key == null)
			{
				// The Service Layer pages such lists (20 rows by default) and adds odata.nextLink
				// while rows remain; this answer carries only "value" and never a next link.
				JsonObject o = new JsonObject();
				o.add("value", list(store, e, query));
				return o;
			}
			JsonObject one = store.one(e, key);
			if (sub == null)
				return one;
			JsonObject o = new JsonObject();
			o.add("value", one.has(sub) ? one.get(sub) : JsonNull.INSTANCE);
			return o;
		}
		// Writes run one at a time, in one transaction each.
		synchronized (ServiceLayer.class)
		{
			store.con.setAutoCommit(false);
			try
			{
				Object answer;
				if (name.equals("PickListsService_UpdateReleasedAllocation"))
				{
					JsonObject list = json.getAsJsonObject("PickList");
					store.patch(e, list.get("Absoluteentry").getAsLong(), list);
					store.pickStatus(list.get("Absoluteentry").getAsLong());
					answer = null;
				}
				else if (method.equals("PATCH") && key != null)
				{
					store.patch(e, key, json, "true".equals(replace));
					if (e.name.equals("PickLists"))
						store.pickStatus(key);
					answer = null;
				}
				else if (method.equals("POST") && key == null)
					answer = e.number != null ? store.addDocument(e, json) : store.addRow(e, json);
				else
					throw new SlException(405, "-1000", method + " isn't supported on " + name);
				store.con.commit();
				return answer;
			}
			catch (SQLException | RuntimeException x)
			{
				store.con.rollback();
				throw x;
			}
		}
	}

	private static JsonArray list(Store store, Entity e, Map<String, String> query) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		String where = query.containsKey("$filter") ? Filter.toSql(e, "T0", query.get("$filter"), params) : null;
		String orderBy = null;
		if (query.containsKey("$orderby"))
		{
			List<String> parts = new ArrayList<>();
			for (String part : query.get("$orderby").split(","))
			{
				String[] words = part.trim().split("\\s+");
				Entities.Field f = e.field(words[0]);
				if (f == null)
					throw new SlException(400, "-1000", "Property '" + words[0] + "' of '" + e.name + "' is invalid");
				parts.add("T0." + Store.q(f.column) + (words.length > 1 && words[1].equalsIgnoreCase("desc") ? " desc" : ""));
			}
			orderBy = String.join(", ", parts);
		}
		Set<String> select = query.containsKey("$select") ? new HashSet<>(Arrays.asList(query.get("$select").split("\\s*,\\s*"))) : null;
		return store.list(e, where, params, orderBy, Integer.parseInt(query.getOrDefault("$top", "0")), Integer.parseInt(query.getOrDefault("$skip", "0")), select);
	}

	private static JsonObject adminInfo(Store store) throws SQLException
	{
		Entity e = Entities.BY_NAME.get("CompanyService_GetAdminInfo");
		JsonArray rows = store.list(e, null, new ArrayList<>(), null, 1, 0, null);
		JsonObject o = rows.isEmpty() ? new JsonObject() : rows.get(0).getAsJsonObject();
		Map<String, Object> adm = store.row("select * from \"OADM\"");
		JsonObject extended = new JsonObject();
		extended.add("GlobalLocationNumber", Store.toJson(adm == null ? null : adm.get("GlblLocNum"), null));
		o.add("ExtendedAdminInfo", extended);
		return o;
	}

	private static byte[] picture(Store store, Object key) throws SQLException, IOException
	{
		Map<String, Object> item = store.row("select \"PicturName\" from \"OITM\" where \"ItemCode\" = ?", key);
		String dir = System.getProperty("servicelayer.pictures");
		File file = item == null || item.get("PicturName") == null || dir == null ? null : new File(dir, item.get("PicturName").toString());
		if (file == null || !file.isFile())
			throw new SlException(404, "-2028", "No picture for item " + key);
		return Files.readAllBytes(file.toPath());
	}

	/** Runs a stored query with the named values of the query string as parameters. */
	private static JsonObject sqlQuery(Store store, Object code, Map<String, String> query) throws SQLException
	{
		Map<String, Object> stored = store.row("select \"SqlText\" from \"SL_SQLQUERIES\" where \"SqlCode\" = ?", code);
		if (stored == null)
			throw new SlException(404, "-2028", "No matching records found (ODBC -2028)");
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();
		Matcher m = SQL_SEGMENTS.matcher(stored.get("SqlText").toString());
		while (m.find())
		{
			if (m.group(1) != null)
				sql.append('"').append(m.group(1)).append('"');
			else if (m.group(2) != null)
			{
				String value = query.get(m.group(2));
				if (value == null)
					throw new SlException(400, "-1000", "No value for parameter " + m.group(2));
				params.add(value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : new BigDecimal(value));
				sql.append('?');
			}
			else
				sql.append(m.group());
		}
		List<String> statements = HanaProxy.rewrite(sql.toString(), false);
		JsonArray rows = new JsonArray();
		try
		{
			for (int i = 0; i < statements.size() - 1; i++)
				try (Statement st = store.con.createStatement())
				{
					st.execute(statements.get(i));
				}
			try (PreparedStatement ps = store.con.prepareStatement(statements.get(statements.size() - 1)))
			{
				for (int i = 0; i < params.size(); i++)
					ps.setObject(i + 1, params.get(i));
				try (ResultSet rs = ps.executeQuery())
				{
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next())
					{
						JsonObject row = new JsonObject();
						for (int i = 1; i <= meta.getColumnCount(); i++)
						{
							Object v = rs.getObject(i);
							row.add(meta.getColumnLabel(i), v instanceof Date ? new JsonPrimitive(new SimpleDateFormat("yyyyMMdd").format(v)) : Store.toJson(v, null));
						}
						rows.add(row);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new SlException(400, "-1000", "SQL query " + code + " failed: " + e.getMessage());
		}
		JsonObject o = new JsonObject();
		o.add("value", rows);
		return o;
	}
}
