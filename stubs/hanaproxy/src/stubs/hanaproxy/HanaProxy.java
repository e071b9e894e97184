/*
 * Stand-in for the HANA proxy, the HTTP service through which the app reaches its HANA (and
 * HP_MSSQL) databases (io/sql/hanaproxy/HPConnection). POST /query with a JSON body
 * {"host","port","schema","user","password","query","parameters":[..],"mssql":bool} runs the query on
 * MariaDB (jdbc:mariadb://host:port/schema with the request's user and password; one cached
 * connection each, a CALL on a connection of its own, session sql_mode plus ANSI_QUOTES,PIPES_AS_CONCAT) and answers
 * {"success","hasResultSet","errorMessage","metaData":{"columnCount","columnLabels"},"rows":[[..]]}
 * with the first result set of the statement; dates as "yyyy-MM-dd", timestamps as
 * "yyyy-MM-dd HH:mm:ss". An SQL error gives "success": false and its errorMessage.
 *
 * The only rewrites from HANA's dialect to MariaDB's (outside '...' literals, "..." identifiers
 * and comments; ? placeholders stay):
 * 1. Everything is folded to upper case, as HANA folds unquoted identifiers.
 * 2. The DUMMY table becomes DUAL.
 * 3. SYS.VIEWS, SYS.PROCEDURES and SYS.FUNCTIONS (SCHEMA_NAME and VIEW_NAME, PROCEDURE_NAME or
 *    FUNCTION_NAME) become subqueries over INFORMATION_SCHEMA.VIEWS and .ROUTINES.
 * 4. CREATE PROCEDURE|FUNCTION n (..) [RETURNS t] AS BEGIN drops the AS; ALTER PROCEDURE|FUNCTION n
 *    runs DROP PROCEDURE|FUNCTION IF EXISTS n first and then becomes CREATE.
 * 5. SQLScript variable references :name become name.
 * 6. Only with "mssql": true: EXEC n a, b becomes CALL n(a, b).
 * 7. A leading SELECT TOP n becomes a final LIMIT n.
 * Only with "mssql": true, for the MSSQL branches of the app's SQL library (io/sql/util/SqlLib):
 * 8. SET NOCOUNT ON; is dropped, @@DATEFIRST becomes 7 (MSSQL's default, Sunday first) and the
 *    @ of a variable or parameter is dropped; DECLARE v t = x becomes DECLARE v t DEFAULT x.
 * 9. DATEADD(unit, n, d) becomes TIMESTAMPADD(unit, n, d), DATEPART(WEEKDAY, d) DAYOFWEEK(d) and
 *    GETDATE() NOW().
 * 10. CREATE|ALTER PROCEDURE n params AS BEGIN puts the params in parentheses.
 * 11. SELECT OBJECT_ID(?, 'V'|'P'|'FN') becomes a query that gives a row only when the view,
 *    procedure or function of that name (any case) exists in the schema.
 */
package stubs.hanaproxy;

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

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HanaProxy
{
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Pattern SEGMENTS = Pattern.compile("'(?:[^']|'')*'?|\"(?:[^\"]|\"\")*\"?|--[^\n]*|/\\*(?s:.*?)\\*/|[^'\"/-]+|[/-]");
	private static final Pattern VARIABLE = Pattern.compile("(?<![:\\w]):(?=[A-Z_])");
	private static final Pattern DUMMY = Pattern.compile("\\bDUMMY\\b");
	private static final Pattern SYS_TABLE = Pattern.compile("\\bSYS\\.(VIEWS|PROCEDURES|FUNCTIONS)\\b");
	private static final Pattern ROUTINE = Pattern.compile("^\\s*(CREATE|ALTER)\\s+(PROCEDURE|FUNCTION)\\s+(\\S+?)(?=[\\s(])");
	private static final Pattern AS_BEGIN = Pattern.compile("\\bAS(\\s+BEGIN)\\b");
	private static final Pattern TOP = Pattern.compile("(?s)^(\\s*SELECT\\s+)TOP\\s+(\\d+)\\s(.*?)[\\s;]*$");
	private static final Pattern NOCOUNT = Pattern.compile("\\bSET\\s+NOCOUNT\\s+ON\\s*;?");
	private static final Pattern MS_VARIABLE = Pattern.compile("(?<![@\\w])@(?=[A-Z_])");
	private static final Pattern DECLARE = Pattern.compile("\\b(DECLARE\\s+\\w+\\s+\\w+(?:\\([^)]*\\))?)\\s*=");
	private static final Pattern MS_PROCEDURE = Pattern.compile("(?s)^(\\s*(?:CREATE|ALTER)\\s+PROCEDURE\\s+[^\\s(]+)\\s+(?!\\()(.*?)\\s*\\bBEGIN\\b");
	private static final Pattern OBJECT_ID = Pattern.compile("(?s)^\\s*SELECT\\s+OBJECT_ID\\(\\s*\\?\\s*,\\s*'(V|P|FN)'\\s*\\)[\\s;]*$");
	private static final Pattern EXEC = Pattern.compile("(?s)^\\s*EXEC\\s+(\\S+)\\s*(.*?)[\\s;]*$");
	private static final Pattern CALL = Pattern.compile("^\\s*CALL\\b");

	private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/query", HanaProxy::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "hanaproxy");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		JsonObject answer = new JsonObject();
		int status = 200;
		try
		{
			JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			answer = run(request);
		}
		catch (SQLException e)
		{
			answer.addProperty("success", false);
			answer.addProperty("hasResultSet", false);
			answer.addProperty("errorMessage", e.getMessage());
		}
		catch (RuntimeException e)
		{
			status = 400;
			answer.addProperty("success", false);
			answer.addProperty("hasResultSet", false);
			answer.addProperty("errorMessage", "Bad request: " + e);
		}
		byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static JsonObject run(JsonObject request) throws SQLException
	{
		String key = String.join("\n", text(request, "host"), text(request, "port"), text(request, "schema"), text(request, "user"), text(request, "password"));
		List<String> statements = rewrite(request.get("query").getAsString(), request.has("mssql") && request.get("mssql").getAsBoolean());
		JsonArray parameters = request.has("parameters") && request.get("parameters").isJsonArray() ? request.getAsJsonArray("parameters") : new JsonArray();
		// MariaDB runs a procedure again in the same session with the first call's parameter pushed
		// into the views it reads, so each CALL gets a session of its own, which no other request shares.
		if (CALL.matcher(statements.get(statements.size() - 1)).find())
		{
			try (Connection own = open(request))
			{
				return execute(own, statements, parameters);
			}
		}
		Connection connection = connection(key, request);
		synchronized (connection)
		{
			try
			{
				return execute(connection, statements, parameters);
			}
			catch (SQLNonTransientConnectionException e)
			{
				// The server closed the connection: one retry on a new one.
				connections.remove(key, connection);
				connection = connection(key, request);
				synchronized (connection)
				{
					return execute(connection, statements, parameters);
				}
			}
		}
	}

	private static String text(JsonObject object, String name)
	{
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static Connection connection(String key, JsonObject request) throws SQLException
	{
		Connection connection = connections.get(key);
		if (connection != null && !connection.isClosed())
			return connection;
		connection = open(request);
		connections.put(key, connection);
		return connection;
	}

	private static Connection open(JsonObject request) throws SQLException
	{
		Properties properties = new Properties();
		properties.setProperty("user", text(request, "user"));
		properties.setProperty("password", text(request, "password"));
		properties.setProperty("tinyInt1isBit", "false");
		// The driver is called directly, so that DriverManager never looks it up.
		Connection connection = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + text(request, "host") + ":" + text(request, "port") + "/" + text(request, "schema"), properties);
		try (Statement st = connection.createStatement())
		{
			st.execute("set sql_mode = concat(@@sql_mode, ',ANSI_QUOTES,PIPES_AS_CONCAT')");
		}
		return connection;
	}

	private static JsonObject execute(Connection connection, List<String> statements, JsonArray parameters) throws SQLException
	{
		for (int i = 0; i < statements.size() - 1; i++)
		{
			try (Statement st = connection.createStatement())
			{
				st.execute(statements.get(i));
			}
		}
		JsonObject answer = new JsonObject();
		try (PreparedStatement ps = connection.prepareStatement(statements.get(statements.size() - 1)))
		{
			for (int i = 0; i < parameters.size(); i++)
				ps.setObject(i + 1, parameter(parameters.get(i)));
			boolean isResultSet = ps.execute();
			while (!isResultSet && ps.getUpdateCount() != -1)
				isResultSet = ps.getMoreResults();
			answer.addProperty("success", true);
			answer.addProperty("hasResultSet", isResultSet);
			answer.add("errorMessage", JsonNull.INSTANCE);
			if (isResultSet)
			{
				try (ResultSet rs = ps.getResultSet())
				{
					addResult(answer, rs);
				}
			}
		}
		return answer;
	}

	private static Object parameter(JsonElement value)
	{
		if (value.isJsonNull())
			return null;
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		if (primitive.isBoolean())
			return primitive.getAsBoolean();
		if (!primitive.isNumber())
			return primitive.getAsString();
		BigDecimal number = primitive.getAsBigDecimal();
		return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValueExact() : number;
	}

	private static void addResult(JsonObject answer, ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		int columns = meta.getColumnCount();
		JsonArray labels = new JsonArray();
		for (int i = 1; i <= columns; i++)
			labels.add(meta.getColumnLabel(i));
		JsonObject metaData = new JsonObject();
		metaData.addProperty("columnCount", columns);
		metaData.add("columnLabels", labels);
		answer.add("metaData", metaData);
		JsonArray rows = new JsonArray();
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (rs.next())
		{
			JsonArray row = new JsonArray();
			for (int i = 1; i <= columns; i++)
			{
				Object value = rs.getObject(i);
				if (value == null)
					row.add(JsonNull.INSTANCE);
				else if (value instanceof Number)
					row.add((Number) value);
				else if (value instanceof Boolean)
					row.add((Boolean) value);
				else if (value instanceof Timestamp)
					row.add(timestamp.format(value));
				else
					// java.sql.Date gives yyyy-MM-dd
					row.add(rs.getString(i));
			}
			rows.add(row);
		}
		answer.add("rows", rows);
	}

	/**
	 * Returns the statements to run in order (more than one only for an ALTER of a routine).
	 */
	public static List<String> rewrite(String query, boolean mssql)
	{
		StringBuilder sql = new StringBuilder();
		Matcher segments = SEGMENTS.matcher(query);
		boolean asBeginDropped = false;
		boolean routine = ROUTINE.matcher(query.toUpperCase(Locale.ROOT)).find();
		while (segments.find())
		{
			String segment = segments.group();
			char first = segment.charAt(0);
			if (first == '\'' || first == '"' || segment.startsWith("--") || segment.startsWith("/*"))
			{
				sql.append(segment);
				continue;
			}
			segment = segment.toUpperCase(Locale.ROOT);
			segment = DUMMY.matcher(segment).replaceAll("DUAL");
			segment = SYS_TABLE.matcher(segment).replaceAll(m -> systemTable(m.group(1)));
			segment = VARIABLE.matcher(segment).replaceAll("");
			if (mssql)
			{
				segment = NOCOUNT.matcher(segment).replaceAll("");
				segment = segment.replace("@@DATEFIRST", "7").replace("DATEADD(", "TIMESTAMPADD(")
						.replace("DATEPART(WEEKDAY,", "DAYOFWEEK(").replace("GETDATE()", "NOW()");
				segment = MS_VARIABLE.matcher(segment).replaceAll("");
				segment = DECLARE.matcher(segment).replaceAll("$1 DEFAULT");
			}
			if (routine && !asBeginDropped)
			{
				Matcher asBegin = AS_BEGIN.matcher(segment);
				if (asBegin.find())
				{
					segment = asBegin.replaceFirst("$1");
					asBeginDropped = true;
				}
			}
			sql.append(segment);
		}
		String statement = sql.toString();
		if (mssql)
		{
			statement = EXEC.matcher(statement).replaceFirst("CALL $1($2)");
			statement = MS_PROCEDURE.matcher(statement).replaceFirst("$1 ($2) BEGIN");
			Matcher objectId = OBJECT_ID.matcher(statement);
			if (objectId.find())
				statement = switch (objectId.group(1))
				{
					case "V" -> "SELECT 1 FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = DATABASE() AND UPPER(TABLE_NAME) = UPPER(?)";
					default -> "SELECT 1 FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = DATABASE() AND UPPER(ROUTINE_NAME) = UPPER(?)"
							+ " AND ROUTINE_TYPE = '" + (objectId.group(1).equals("P") ? "PROCEDURE" : "FUNCTION") + "'";
				};
		}
		statement = TOP.matcher(statement).replaceFirst("$1$3 LIMIT $2");
		List<String> statements = new ArrayList<>();
		Matcher head = ROUTINE.matcher(statement);
		if (head.find() && head.group(1).equals("ALTER"))
		{
			statements.add("DROP " + head.group(2) + " IF EXISTS " + head.group(3));
			statement = head.replaceFirst("CREATE $2 $3");
		}
		statements.add(statement);
		return statements;
	}

	private static String systemTable(String table)
	{
		return switch (table)
		{
			case "VIEWS" -> "(SELECT TABLE_SCHEMA AS SCHEMA_NAME, TABLE_NAME AS VIEW_NAME FROM INFORMATION_SCHEMA.VIEWS) AS VIEWS";
			default -> "(SELECT ROUTINE_SCHEMA AS SCHEMA_NAME, ROUTINE_NAME AS " + table.substring(0, table.length() - 1) + "_NAME FROM INFORMATION_SCHEMA.ROUTINES"
					+ " WHERE ROUTINE_TYPE = '" + table.substring(0, table.length() - 1) + "') AS " + table;
		};
	}
}
