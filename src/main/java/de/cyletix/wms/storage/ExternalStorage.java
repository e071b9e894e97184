/*
 * Persists settings, the device id, unsent drafts, line lists and label templates in the app's
 * external files directory through the Storage base, with one shared instance. Settings, device
 * id, error logs and labels live in the global folder; drafts and line lists go into the current
 * company's folder, so switching company shows a different set. Most draft and line methods are
 * synchronized on the instance so that a save, check, load or delete on the same file does not
 * overlap another. Label lookups fall back from the external labels folder to bundled assets.
 */
package de.cyletix.wms.storage;

import android.content.res.AssetManager;

import com.google.gson.reflect.TypeToken;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.cheese.rcp.LastSentRcpData;
import de.cyletix.wms.models.cheese.rcp.RcpDraft;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.pdn.PdnDraft;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ExternalStorage extends Storage {
	private static ExternalStorage sharedInstance;
	/**
	 * Cached after the first getSettings or setSettings call; later reads skip the disk.
	 */
	private Settings settings;
	/**
	 * Cached after the first getDeviceUuid call.
	 */
	private String deviceUuid;
	
	private static final String LabelDir = "labels";
	private static final String LabelAssetRoot = LabelDir;
	
	private static final String IgnLastSentBatchFileName = "ign/lastSentBatch";
	
	private static final String PdnDraftFileName = "pdn/draft";
	
	private static final String PklUnsavedDir = "pkl/unsaved";
	
	private static final String PackListFile = "dln/pack-list";
	
	private static final String IncUnsavedDir = "inc/unsaved";
	
	private static final String RcpDraftFileName = "rcp/draft";
	private static final String RcpLastSentDataFileName = "rcp/lastSentData";
	
	
	
	private static File getStorageDir() {
		File outDir = App.app.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable; failing here
		// stops the singleton from being built.
		if(outDir == null) throw new RuntimeException("Couldn't get external files dir.");
		return outDir;
	}
	
	public static ExternalStorage get() {
		if(sharedInstance == null) {
			sharedInstance = new ExternalStorage();
		}
		
		return sharedInstance;
	}
	
	private ExternalStorage() {
		super(getStorageDir());
		
		/* Delete the per-company photos folders if they exist */
		for(File d : companyDirs()) {
			deleteRecursively(new File(d, "photos"));
		}
	}
	
	
	
	
	//
	// Settings
	//
	public Settings getSettings() {
		if(settings == null) {
			settings = loadObject(true, "settings");
			if(settings == null) {    // Defaults
				settings = new Settings();
			}
			else {
				// A stored copy is passed through update() and written back at once, so whatever
				// update changes is persisted on the first read.
				settings.update();
				
				saveSettings();
			}
		}
		
		return settings;
	}
	
	public void setSettings(Settings settings) {
		this.settings = settings;
		// Replaces the cached object and writes it immediately; there is no separate flush.
		saveSettings();
	}
	
	@SuppressWarnings("UnnecessaryLocalVariable")
	private void saveSettings() {
		Settings s = settings;
		saveObject(true, "settings", s);
	}
	
	
	
	//
	// Error logs
	//
	public File logDirectory() {
		File logDir = file(true, "error-logs");
		createDirectory(logDir);
		return logDir;
	}
	
	
	
	
	//
	// Device UUID
	//
	public String getDeviceUuid() {
		if(deviceUuid == null) {
			deviceUuid = loadString(true, "deviceUUID");
			// Generated once and stored in the global folder, so the id survives company switches
			// and stays stable until the file is removed.
			if(deviceUuid == null) {     // Create new uuid
				deviceUuid = UUID.randomUUID().toString();
				saveObject(true, "deviceUUID", deviceUuid);
			}
		}
		
		return deviceUuid;
	}
	
	
	
	
	//
	// IGN
	//
	public void saveLastAddedIgnBatch(Batch batch) {
		saveObject(false, IgnLastSentBatchFileName, batch);
	}
	
	public Batch loadLastAddedIgnBatch() {
		return loadObject(false, IgnLastSentBatchFileName);
	}
	
	
	
	
	//
	// PDN
	//
	public synchronized void savePdnDraft(final PdnDraft draft) {
		// The write runs under this object's lock on the calling thread, so it is finished before
		// any later load or delete.
		saveObject(false, PdnDraftFileName, draft);
	}
	
	public synchronized PdnDraft loadPdnDraft() {
		return loadObject(false, PdnDraftFileName);
	}
	
	public synchronized void deletePdnDraft() {
		deleteObject(false, PdnDraftFileName);
	}
	
	
	
	
	//
	// PKL
	//
	private static String pklFile(PklDoc pklDoc) {
		// One file per document under pkl/unsaved, named by docNum alone; purgeObsoletePklData
		// relies on that exact name.
		return PklUnsavedDir + "/" + pklDoc.docNum;
	}
	
	public synchronized void savePklLines(PklDoc doc, List<PklLine> pklLines) {
		saveObject(false, pklFile(doc), pklLines);
	}
	
	public synchronized boolean hasPklLines(PklDoc doc) {   // Are there saved pklLines for the given doc?
		File file = file(false, pklFile(doc));
		return file.exists();
	}
	
	private File[] getAllSavedPklLines() {
		File dir = file(false, PklUnsavedDir);
		// listFiles returns null if the folder has never been created, which callers treat as no
		// saved lines.
		return dir.listFiles(File::isFile);    // File::isFile serves as the FileFilter
	}
	
	public synchronized boolean hasAnySavedPklLines() {
		File[] files = getAllSavedPklLines();
		return files != null && files.length != 0;
	}
	
	public synchronized void purgeObsoletePklData(List<PklDoc> relevantPklDocs) {
		File[] files = getAllSavedPklLines();
		if(files != null) {
			for(File f : files) {
				String docNum = f.getName();
				// A file is kept only if Fn.exists finds a relevant doc whose docNum equals its
				// name; all others are deleted.
				if(!Fn.exists(relevantPklDocs, pklDoc -> pklDoc.docNum.equals(docNum))) {
					delete(f);
				}
			}
		}
	}
	
	public synchronized List<PklLine> loadPklLines(PklDoc pklDoc) {
		Type type = new TypeToken<List<PklLine>>(){}.getType();
		return loadList(false, pklFile(pklDoc), type);
	}
	
	public synchronized void deletePklLines(PklDoc pklDoc) {
		deleteObject(false, pklFile(pklDoc));
	}
	
	
	
	
	//
	// Pack-list
	//
	public synchronized void savePackList(DlnPackingSlip packList) {
		saveObject(false, PackListFile, packList);
	}
	
	public synchronized DlnPackingSlip loadPackList() {
		return loadObject(false, PackListFile);
	}
	
	public synchronized void deletePackList() {
		deleteObject(false, PackListFile);
	}
	
	
	
	
	//
	// INC
	//
	private static String incFile(IncDoc incDoc) {
		// The counter name is appended directly, with no separator, and a null counter becomes
		// "no". Example: docNum "100" with no counter gives inc/unsaved/100no, with counter "A"
		// gives inc/unsaved/100A.
		return IncUnsavedDir + "/" + incDoc.docNum
				+ Objects.requireNonNullElse(incDoc.counterName, "no");
	}
	
	public synchronized void saveIncLines(IncDoc doc, List<IncLine> incLines) {
		saveObject(false, incFile(doc), incLines);
	}
	
	public synchronized boolean hasIncLines(IncDoc doc) {   // Are there saved incLines for the given doc?
		File file = file(false, incFile(doc));
		return file.exists();
	}
	
	private File[] getAllSavedIncLinesFiles() {
		File dir = file(false, IncUnsavedDir);
		return dir.listFiles(File::isFile);    // File::isFile serves as the FileFilter
	}
	
	public synchronized boolean hasAnySavedIncLines() {
		File[] files = getAllSavedIncLinesFiles();
		return files != null && files.length != 0;
	}
	
	public synchronized void purgeObsoleteIncData(List<IncDoc> relevantIncDocs) {
		File[] files = getAllSavedIncLinesFiles();
		if(files != null) {
			for(File f : files) {
				String fileName = f.getName();
				if(!Fn.exists(relevantIncDocs, incDoc -> {
					// A prefix match is used because the stored name carries the counter suffix
					// after docNum, so an exact comparison would miss suffixed names.
					return fileName.startsWith(incDoc.docNum);
				})) {
					delete(f);
				}
			}
		}
	}
	
	public synchronized List<IncLine> loadIncLines(IncDoc doc) {
		Type type = new TypeToken<List<IncLine>>(){}.getType();
		return loadList(false, incFile(doc), type);
	}
	
	public synchronized void deleteIncLines(IncDoc doc) {
		deleteObject(false, incFile(doc));
	}
	
	
	
	
	//
	// RCP Draft
	//
	public synchronized void saveRcpDraft(final RcpDraft rcpDraft) {
		saveObject(false, RcpDraftFileName, rcpDraft);
	}
	
	public synchronized boolean hasRcpDraft() {
		File f = file(false, RcpDraftFileName);
		return f.exists();
	}
	
	public synchronized RcpDraft loadRcpDraft() {
		return loadObject(false, RcpDraftFileName);
	}
	
	public synchronized void deleteRcpDraft() {
		deleteObject(false, RcpDraftFileName);
	}
	
	
	
	
	//
	// RCP LastSentData
	//
	public void saveLastSentRcpData(LastSentRcpData lastSentRcpData) {
		saveObject(false, RcpLastSentDataFileName, lastSentRcpData);
	}
	
	public LastSentRcpData loadLastSentRcpData() {
		return loadObject(false, RcpLastSentDataFileName);
	}
	
	
	
	
	//
	// Labels
	//
	public List<String> getLabelNames() {
		List<String> rawNames = getRawLabelNames();
		// Each raw name loses a trailing .html and is URL-decoded, undoing the encoding in
		// getLabelFile; for example Pallet.html becomes Pallet. The list is then sorted.
		List<String> names = Fn.map(rawNames, rawName -> Str.urlDecode(rawName.replaceFirst("\\.html$", "")));
		Collections.sort(names);
		return names;
	}
	
	/**
	 * Sources are tried in order: the external labels folder, then assets/labels/<profile name>,
	 * then assets/labels; the first non-empty one wins and later sources are not merged in. Only
	 * the last source is filtered to .html entries.
	 */
	private List<String> getRawLabelNames() {
		{   // External label directory
			File dir = file(true, LabelDir);
			String[] entries = dir.list();
			if(entries != null && entries.length > 0) {
				return Arrays.asList(entries);
			}
		}
		
		AssetManager assetManager = App.app.getAssets();
		
		{   // Profile-specific asset label directory
			try {
				String path = LabelAssetRoot + "/" + Profile.prof.name();
				String[] entries = assetManager.list(path);
				if(entries != null && entries.length > 0) {
					return Arrays.asList(entries);
				}
			} catch(IOException e) {
				// An asset listing failure is logged and the next source is tried.
				Util.error(e);
			}
		}
		
		{   // Global asset label directory
			try {
				String path = LabelAssetRoot;
				String[] entries = assetManager.list(path);
				if(entries != null && entries.length > 0) {
					return Fn.filter(Arrays.asList(entries), fileName -> fileName.endsWith(".html"));
				}
			} catch(IOException e) {
				Util.error(e);
			}
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Same lookup order as getRawLabelNames. The caller owns the returned stream and must close
	 * it; null means no source has the template.
	 */
	public InputStream openLabelTemplate(String labelName) {
		{   // From external dir
			File file = getLabelFile(labelName);
			if(file.exists()) {
				// If opening fails after exists() succeeded, the exception is swallowed and the
				// asset sources are tried.
				try {
					return new FileInputStream(file);
				} catch(FileNotFoundException e) {
				}
			}
		}
		
		AssetManager assetManager = App.app.getAssets();
		
		{   // From profile-specific asset dir
			try {
				String path = LabelAssetRoot + "/" + Profile.prof.name();
				// Only the .html name is matched here; a listing failure is swallowed and the next
				// source is tried.
				if(Arrays.asList(assetManager.list(path)).contains(labelName + ".html")) {
					return assetManager.open(path + "/" + labelName + ".html");
				}
			} catch(IOException ignored) {
			}
		}
		
		{   // From global asset dir
			try {
				String path = LabelAssetRoot;
				if(Arrays.asList(assetManager.list(path)).contains(labelName + ".html")) {
					return assetManager.open(path + "/" + labelName + ".html");
				}
			} catch(IOException ignored) {
			}
		}
		
		return null;
	}
	
	/**
	 * Always writes into the external labels folder, creating it if needed; IO errors reach the
	 * caller.
	 */
	public void storeLabelTemplate(String labelName, String html) throws IOException {
		File file = getLabelFile(labelName);
		createDirectory(file.getParentFile());
		
		try(Writer w = new FileWriter(file)) {
			w.write(html);
		}
	}
	
	public boolean renameLabel(String oldName, String newName) {
		// Only external files can be renamed; a label that exists only as an asset gives false.
		return getLabelFile(oldName).renameTo(getLabelFile(newName));
	}
	
	public boolean deleteLabel(String labelName) {
		File f = getLabelFile(labelName);
		// Deleting a label that exists only as an asset fails here and is logged.
		boolean result = f.delete();
		if(!result) {
			Util.error("Couldn't delete label template: " + f);
		}
		
		return result;
	}
	
	private File getLabelFile(String labelName) {
		// Names pass through Str.urlEncode so that getLabelNames can recover them with urlDecode.
		return file(true, LabelDir + "/" + Str.urlEncode(labelName) + ".html");
	}
}
