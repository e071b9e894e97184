/*
 * Stand-in of the printers that the app prints to over TCP: a ZPL label printer (print/label/
 * ZplConnection: raw TCP, each connection one job of ZPL bytes, e.g. a ^GFB graphic field) and the
 * document print service (print/doc/DocPrinter: one UTF-8 JSON request per connection, no reply).
 * Neither can run here, so each keeps every job that it receives, unchanged, as a file
 * <printer.dir>/<name>/<n>.<ext> (system property printer.dir, default target/printer), numbered
 * in the order of arrival, where a run can read it; the folder is emptied when it starts.
 */
package stubs.printer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class Printer
{
	private final File dir;
	private final String ext;
	private int jobs;

	private Printer(File dir, String ext)
	{
		this.dir = dir;
		this.ext = ext;
	}

	/** Starts a printer that keeps its jobs under printer.dir/name, each as n.ext. */
	public static void start(String name, String ext, int port) throws IOException
	{
		File dir = dir(name);
		File[] old = dir.listFiles();
		if (old != null)
			for (File file : old)
				Files.delete(file.toPath());
		Files.createDirectories(dir.toPath());
		Printer printer = new Printer(dir, ext);
		ServerSocket server = new ServerSocket(port);
		Thread thread = new Thread(() -> printer.serve(server), "printer " + name);
		thread.setDaemon(true);
		thread.start();
	}

	/** The folder that holds the jobs of the printer with this name. */
	public static File dir(String name)
	{
		return new File(System.getProperty("printer.dir", "target/printer"), name);
	}

	private void serve(ServerSocket server)
	{
		while (true)
		{
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream())
			{
				// A job ends when the app closes the connection.
				byte[] job = in.readAllBytes();
				File file = new File(dir, ++jobs + "." + ext);
				File part = new File(dir, jobs + ".part");
				Files.write(part.toPath(), job);
				Files.move(part.toPath(), file.toPath());
			}
			catch (IOException e)
			{
				if (server.isClosed())
					return;
			}
		}
	}
}
