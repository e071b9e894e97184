/*
 * Part of the Service Layer stand-in (see ServiceLayer): Attachments2. A multipart/form-data
 * upload (one part per file) adds an attachment entry (OATC) with one ATC1 row per file, the
 * file's bytes in ATC1."Content"; a PATCH of Attachments2(n) adds its files to entry n, and
 * Attachments2(n)/$value?filename='name.ext' answers the file.
 */
package stubs.servicelayer;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Attachments
{
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	static Object upload(Store store, Object key, byte[] body, String type) throws SQLException
	{
		Matcher b = BOUNDARY.matcher(type == null ? "" : type);
		if (!b.find())
			throw new SlException(400, "-1000", "Attachments2 takes multipart/form-data");
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		synchronized (ServiceLayer.class)
		{
			int entry;
			if (key == null)
			{
				entry = store.next("OATC", "AbsEntry", Map.of());
				store.insert("OATC", Store.keys("AbsEntry", entry));
			}
			else
			{
				entry = ((Number) key).intValue();
				if (store.row("select 1 as X from \"OATC\" where \"AbsEntry\" = ?", entry) == null)
					throw new SlException(404, "-2028", "No matching records found (ODBC -2028)");
			}
			int start = indexOf(body, delimiter, 0);
			while (start >= 0)
			{
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int end = indexOf(body, delimiter, start + delimiter.length);
				if (headerEnd < 0 || end < 0)
					break;
				Matcher name = FILE_NAME.matcher(new String(body, start, headerEnd - start, StandardCharsets.UTF_8));
				if (name.find())
				{
					String file = name.group(1);
					int dot = file.lastIndexOf('.');
					// The Service Layer itself copies each uploaded file into the company's
					// attachments folder and records that folder in ATC1; here no path is set and
					// the file's bytes are kept in the row itself.
					Map<String, Object> line = Store.keys("AbsEntry", entry, "Line", store.next("ATC1", "Line", Store.keys("AbsEntry", entry)),
							"FileName", dot < 0 ? file : file.substring(0, dot), "FileExt", dot < 0 ? null : file.substring(dot + 1),
							"Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
					// The part's bytes end before the CRLF that precedes the next delimiter.
					line.put("Content", Arrays.copyOfRange(body, headerEnd + 4, end - 2));
					store.insert("ATC1", line);
				}
				start = end;
			}
			return key == null ? store.one(Entities.BY_NAME.get("Attachments2"), entry) : null;
		}
	}

	static byte[] file(Store store, Object key, String fileName) throws SQLException
	{
		String name = fileName == null ? "" : fileName.replaceAll("^'|'$", "").replace("''", "'");
		Map<String, Object> row = store.row("select \"Content\" from \"ATC1\" where \"AbsEntry\" = ? and concat(\"FileName\", coalesce(concat('.', \"FileExt\"), '')) = ?", key, name);
		if (row == null || row.get("Content") == null)
			throw new SlException(404, "-2028", "No attachment " + name + " in entry " + key);
		return (byte[]) row.get("Content");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
