/*
 * Keeps disposable app data under the cache directory: one shared instance rooted at CacheStorage,
 * per-company folders for item images, attachments and photos, and a compressed item list that
 * expires after sixteen hours. Creating the instance also deletes every other entry in the cache
 * directory except the CacheStorage and RuntimeStorage folders.
 */
package de.cyletix.wms.storage;

import com.google.gson.reflect.TypeToken;

import de.cyletix.wms.io.sl.models.base.SlItem;
import de.cyletix.wms.util.App;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CacheStorage extends Storage {
	private static CacheStorage sharedInstance;
	
	private static final DateFormat TimestampDF = new SimpleDateFormat("yyMMdd-HHmmss", Locale.US);
	
	private static final String SlItems = "slItems";
	
	
	
	public static CacheStorage get() {
		if(sharedInstance == null) {
			sharedInstance = new CacheStorage();
		}
		
		return sharedInstance;
	}
	
	private CacheStorage() {
		super(new File(App.app.getCacheDir(), "CacheStorage"));
		
		// Cleanup
		File[] files = App.app.getCacheDir().listFiles();
		if(files != null) {
			for(File f: files) {
				if(!f.getName().equals("CacheStorage") && !f.getName().equals("RuntimeStorage")) {
					deleteRecursively(f);
				}
			}
		}
	}
	
	
	
	//
	// Directory locations
	//
	public File itemImageDir() {
		File dir = file(false, "itemImages");
		createDirectory(dir);
		return dir;
	}
	
	public File attachmentsDir() {
		File dir = file(false, "attachments");
		createDirectory(dir);
		return dir;
	}
	
	public File tempPhotoFile() {
		File dir = file(false, "photos");
		createDirectory(dir);
		
		// Names follow yyMMdd-HHmmss, so two calls within the same second return the same path.
		return new File(dir, TimestampDF.format(new Date()) + ".jpg");
	}
	
	
	
	
	public void saveSlItems(List<SlItem> slItems) {
		saveCompressed(false, SlItems, slItems);
	}
	
	public List<SlItem> getSlItems() {
		final long maxAgeMs = 16 * 60 * 60 * 1000L;
		File file = file(false, SlItems);
		long validUntilMs = System.currentTimeMillis() - maxAgeMs;
		// 16 * 60 * 60 * 1000 = 57,600,000 ms. A missing file reports lastModified 0, which is
		// never newer than the cutoff, so absence and staleness both give null.
		if(file.lastModified() > validUntilMs) {
			return loadCompressed(false, SlItems, new TypeToken<List<SlItem>>(){}.getType());
		}
		else {
			return null;
		}
	}
}
