/*
 * Maps logical file names onto a root folder split into global and per-company/<company id>, and
 * stores objects there encoded with Json, plain or compressed. Every save writes a temporary file
 * in the root and renames it into place; every load returns null for a missing or undecodable
 * file. Subclasses pick the root and call these package-level helpers, passing global=false for
 * data that belongs to the company currently selected in Settings.
 */
package de.cyletix.wms.storage;

import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.json.Json;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Storage {
	private final File root;
	private final File globalDir;
	private final File perCompanyDir;
	
	
	/**
	 * Creates root, global and per-company at once and throws if any cannot be made, so later
	 * paths can assume they exist.
	 */
	Storage(File storageDir) {
		root = storageDir;
		createDirectory(root);
		globalDir = new File(root, "global");
		createDirectory(globalDir);
		perCompanyDir = new File(root, "per-company");
		createDirectory(perCompanyDir);
	}
	
	
	
	
	//
	// File/Dir paths
	//
	private static String escapePathComponent(String pathComponent) {
		// Keeps a company id as one path component; an id a/b becomes the folder a%b.
		return pathComponent.replace('/', '%');
	}
	
	private File directory(boolean global) {
		if(global) {
			return globalDir;
		}
		else {
			// Non-global paths need a current company; the folder is not created here, save
			// creates it when writing.
			Company company = Settings.get().currentCompany;
			return new File(perCompanyDir, escapePathComponent(company.id));
		}
	}
	
	List<File> companyDirs() {
		File[] companyDirs = perCompanyDir.listFiles();
		return companyDirs == null ? Collections.emptyList() : Arrays.asList(companyDirs);
	}
	
	File file(boolean global, String fileName) {
		File dir = directory(global);
		return new File(dir, fileName);
	}
	
	
	
	
	//
	// Folder management
	//
	static void createDirectory(File dir) {
		if(!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException("Couldn't create directory: " + dir);
		}
	}
	
	static void emptyDirectory(File dir) {
		File[] files = dir.listFiles();
		if(files != null) {
			for(File f : files) {
				// Recursing first empties subfolders, since File.delete fails on a non-empty
				// folder; for a plain file listFiles returns null and nothing happens.
				emptyDirectory(f);
				delete(f);
			}
		}
	}
	
	static void deleteRecursively(File dir) {
		emptyDirectory(dir);
		delete(dir);
	}
	
	public static void delete(File f) {
		// A file that is already gone counts as deleted; only a failing delete is logged.
		if(f.exists() && !f.delete()) {
			Util.error("Couldn't delete file: " + f);
		}
	}
	
	
	
	
	//
	// Save
	//
	private interface Saver {
		void save(File dst) throws Exception;
	}
	
	private interface StreamEncoder {
		void encode(OutputStream out) throws Exception;
	}
	
	private interface WriterEncoder {
		void encode(Writer w) throws Exception;
	}
	
	
	private void save(boolean global, String fileName, Saver handler) {
		File tmpFile = null;
		try {
			// Save to tmp file first, then move to actual path
			// Prevents destroying/incompletely writing a previous storage when the app dies while saving something
			tmpFile = File.createTempFile("saveObject", null, root);
			handler.save(tmpFile);
			
			File file = file(global, fileName);
			File dir = file.getParentFile();
			// Creates nested folders such as pdn under the company folder on first save.
			if(dir != null) createDirectory(dir);
			// On a failed rename the old file stays untouched and the temp copy is removed in
			// finally; on success the temp file no longer exists, so that delete does nothing.
			if(!tmpFile.renameTo(file)) {
				Util.error("Couldn't move tmpFile to file.");
			}
		} catch(Exception e) {
			// Errors are logged, not thrown, so callers cannot tell whether a save succeeded.
			Util.error(e);
		} finally {
			if(tmpFile != null) delete(tmpFile);
		}
	}
	
	private void saveWithStream(boolean global, String fileName, StreamEncoder handler) {
		save(global, fileName, tmpFile -> {
			try(OutputStream out = new FileOutputStream(tmpFile)) {
				handler.encode(out);
			}
		});
	}
	
	private void saveWithWriter(boolean global, String fileName, WriterEncoder handler) {
		save(global, fileName, tmpFile -> {
			// Writer and reader both use the platform default charset, so on the same device files
			// are read back with the encoding they were written in.
			try(OutputStream out = new FileOutputStream(tmpFile); Writer w = new OutputStreamWriter(out)) {
				handler.encode(w);
			}
		});
	}
	
	void saveObject(boolean global, String fileName, String text) {
		saveWithWriter(global, fileName, w -> Json.encode(text, w));
	}
	
	void saveObject(boolean global, String fileName, List<?> list) {
		saveWithWriter(global, fileName, w -> Json.encode(list, w));
	}
	
	void saveObject(boolean global, String fileName, Model model) {
		saveWithWriter(global, fileName, w -> Json.encode(model, w));
	}
	
	void saveCompressed(boolean global, String fileName, List<?> list) {
		saveWithStream(global, fileName, out -> Json.encodeAndCompress(list, out));
	}
	
	void saveCompressed(boolean global, String fileName, Model model) {
		saveWithStream(global, fileName, out -> Json.encodeAndCompress(model, out));
	}
	
	
	
	
	//
	// Load
	//
	private interface ReaderDecoder<T> {
		T decode(Reader r) throws Exception;
	}
	
	private interface StreamDecoder<T> {
		T decode(InputStream in) throws Exception;
	}
	
	private interface Loader<T> {
		T load(File file) throws Exception;
	}
	
	
	private <T> T load(boolean global, String fileName, Loader<T> handler) {
		File file = file(global, fileName);
		if(file.exists()) {
			try {
				// A decode failure is logged and yields null, the same result as a missing file.
				return handler.load(file);
			} catch(Exception e) {
				Util.error(e);
			}
		}
		
		return null;
	}
	
	private <T> T loadFromStream(boolean global, String fileName, StreamDecoder<T> handler) {
		return load(global, fileName, file -> {
			try(InputStream in = new FileInputStream(file)) {
				return handler.decode(in);
			}
		});
	}
	
	private <T> T loadFromReader(boolean global, String fileName, ReaderDecoder<T> handler) {
		return load(global, fileName, file -> {
			try(InputStream in = new FileInputStream(file); Reader r = new InputStreamReader(in)) {
				return handler.decode(r);
			}
		});
	}
	
	String loadString(boolean global, String fileName) {
		return loadFromReader(global, fileName, Json::decodeString);
	}
	
	<T> List<T> loadList(boolean global, String fileName, Type type) {
		return loadFromReader(global, fileName, r -> Json.decodeList(r, type));
	}
	
	/**
	 * T is an unchecked cast; a caller expecting a different type than was saved gets a
	 * ClassCastException where the value is used.
	 */
	@SuppressWarnings("unchecked")
	<T extends Model> T loadObject(boolean global, String fileName) {
		return (T) loadFromReader(global, fileName, Json::decodeModel);
	}
	
	<T> List<T> loadCompressed(boolean global, String fileName, Type type) {
		return loadFromStream(global, fileName, in -> Json.decodeCompressedList(in, type));
	}
	
	@SuppressWarnings("unchecked")
	<T extends Model> T loadCompressed(boolean global, String fileName) {
		return (T) loadFromStream(global, fileName, Json::decodeCompressedModel);
	}
	
	
	
	
	//
	// Delete
	//
	void deleteObject(boolean global, String fileName) {
		delete(file(global, fileName));
	}
	
	void deleteAllObjects(boolean global) {
		// Removes the contents but keeps the folder itself.
		emptyDirectory(directory(global));
	}
}
