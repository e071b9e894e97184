/*
 * Stand-in for the ERP's Integration Framework: the HTTP scenario under /B1iXcellerator/... to which
 * the app posts its <cobiwms> messages (io/b1if/B1IFOutputClient). A message
 * <cobiwms><head>..<sysId>DB</sysId>..</head><body type="T">..</body></cobiwms> is written by
 * Posting to the stand-in ERP tables of the company database DB in MariaDB, in one transaction.
 * The answer is a <COBIResponse> with an element of id "COBIError" holding one <Error> per failure
 * (type="COBI" with message="..." for a malformed or unknown message, type="DI" with DImsg="..." for
 * one that the ERP refuses; each with the posted text in <FullPayload>) and one of id
 * "COBIFullResult" holding <Payload Role="C" DImsg="key"/> with the key of what was created (a
 * document's DocEntry). The answer's internal DTD declares both ids of type ID, so that
 * getElementById finds them. MariaDB is reached at mariadb.host:mariadb.port as
 * mariadb.user/mariadb.password (system properties; defaults localhost:3306, root, no password); the
 * stand-in listens on b1if.port (8091).
 */
package stubs.b1if;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class B1If
{
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/B1iXcellerator", B1If::handle);
		// One thread: messages are posted one after another, as their keys are taken from the tables.
		server.setExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "b1if");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.getInteger("b1if.port", 8091));
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		byte[] posted = exchange.getRequestBody().readAllBytes();
		if (!exchange.getRequestMethod().equals("POST"))
		{
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String errors = "", result = "";
		try
		{
			String key = post(posted);
			result = key == null ? "" : "<Payload Role=\"C\" DImsg=\"" + escape(key) + "\"/>";
		}
		catch (Refusal e)
		{
			errors = "<Error type=\"" + e.type + "\" " + (e.type.equals("DI") ? "DImsg" : "message") + "=\"" + escape(e.getMessage()) + "\"><FullPayload>"
					+ escape(new String(posted, StandardCharsets.UTF_8)) + "</FullPayload></Error>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE COBIResponse [<!ATTLIST COBIErrors id ID #REQUIRED> <!ATTLIST COBIResult id ID #REQUIRED>]>\n"
				+ "<COBIResponse><COBIErrors id=\"COBIError\">" + errors + "</COBIErrors>"
				+ "<COBIResult id=\"COBIFullResult\">" + result + "</COBIResult></COBIResponse>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * Returns the key of what the message created, or null.
	 */
	private static String post(byte[] posted) throws Refusal
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(posted)).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new Refusal("COBI", "Malformed message: " + e.getMessage());
		}
		Element head = Posting.child(root, "head");
		Element body = Posting.child(root, "body");
		if (!root.getTagName().equals("cobiwms") || head == null || body == null)
			throw new Refusal("COBI", "Not a cobiwms message with head and body");
		String sysId = Posting.text(head, "sysId");
		if (sysId == null || !sysId.matches("\\w+"))
			throw new Refusal("COBI", "The head names no company database (sysId)");
		try (Connection c = connect(sysId))
		{
			c.setAutoCommit(false);
			try
			{
				String key = new Posting(c, head).post(body.getAttribute("type"), body);
				c.commit();
				return key;
			}
			catch (SQLException | Refusal | RuntimeException e)
			{
				c.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new Refusal("DI", e.getMessage());
		}
		catch (RuntimeException e)
		{
			// a value that doesn't parse, such as a number
			throw new Refusal("COBI", "Malformed message: " + e);
		}
	}

	private static Connection connect(String db) throws SQLException
	{
		Properties properties = new Properties();
		properties.setProperty("user", System.getProperty("mariadb.user", "root"));
		properties.setProperty("password", System.getProperty("mariadb.password", ""));
		Connection c = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + System.getProperty("mariadb.host", "localhost") + ":"
				+ System.getProperty("mariadb.port", "3306") + "/" + db, properties);
		try (Statement st = c.createStatement())
		{
			st.execute("set sql_mode = concat(@@sql_mode, ',ANSI_QUOTES,PIPES_AS_CONCAT')");
		}
		return c;
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A message that is refused: type COBI (malformed or unknown) or DI (the ERP refuses it).
	 */
	static class Refusal extends Exception
	{
		final String type;

		Refusal(String type, String message)
		{
			super(message);
			this.type = type;
		}
	}
}
