/*
 * Holds session values such as the login, modules, rounding digits, warehouses and locations in
 * memory inside one Container, and writes that container compressed to the cache folder
 * RuntimeStorage on save. Getters and setters only touch the in-memory copy; restore loads the
 * saved copy at most once per instance, so it must run before reads that expect persisted values.
 * Activity instance states are separate files keyed by an instance UUID.
 */
package de.cyletix.wms.storage;

import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class RuntimeStorage extends Storage {
	private static RuntimeStorage sharedInstance;
	
	private Container container;
	/**
	 * Set after the first restore call; later calls keep the current container even if a newer
	 * copy was saved.
	 */
	private boolean restored;
	
	private static class Container implements Model {
		private long lastUserInteraction;
		
		private Login login;
		
		private List<de.cyletix.wms.models.settings.Module> modules;
		private int quantityRoundingDigits;
		private int priceRoundingDigits;
		private String currencySymbol;
		private boolean hasSlSql;
		private int sboVersion;
		
		private List<Warehouse> warehouses;
		private List<Location> locations;
		private String defaultWarehouseCode;
		
		
		
		/**
		 * Used both for a fresh instance and when restore finds nothing, giving an empty module
		 * list and -1 for both rounding digits until set.
		 */
		private Container() {
			modules = Collections.emptyList();
			quantityRoundingDigits = -1;
			priceRoundingDigits = -1;
		}
	}
	
	
	//
	// Global
	//
	public static RuntimeStorage get() {
		if(sharedInstance == null) {
			sharedInstance = new RuntimeStorage();
		}
		
		return sharedInstance;
	}
	
	public static void reset() {
		// A fresh instance replaces the shared one and the global folder is emptied, so the saved
		// container and all activity states are gone and a later restore yields defaults.
		sharedInstance = new RuntimeStorage();
		sharedInstance.deleteAllObjects(true);
	}
	
	private RuntimeStorage() {
		super(new File(App.app.getCacheDir(), "RuntimeStorage"));
		container = new Container();
		
		// Cleanup
		File filesDir = App.app.getFilesDir();
		// Folders named runtime and RuntimeStorage under the files directory are removed each time
		// an instance is built.
		deleteRecursively(new File(filesDir, "runtime"));
		deleteRecursively(new File(filesDir, "RuntimeStorage"));
	}
	
	public long getLastUserInteraction() {
		return container.lastUserInteraction;
	}
	
	public Login getLogin() {
		return container.login;
	}
	
	public List<de.cyletix.wms.models.settings.Module> getModules() {
		return container.modules;
	}
	
	public int getQuantityRoundingDigits() {
		return container.quantityRoundingDigits;
	}
	
	public int getPriceRoundingDigits() {
		return container.priceRoundingDigits;
	}
	
	public String getCurrencySymbol() {
		return container.currencySymbol;
	}
	
	public boolean hasSlSql() {
		return container.hasSlSql;
	}
	
	public int getSboVersion() {
		return container.sboVersion;
	}
	
	public List<Warehouse> getWarehouses() {
		return container.warehouses;
	}
	
	public List<Location> getLocations() {
		return container.locations;
	}
	
	public String getDefaultWarehouseCode() {
		return container.defaultWarehouseCode;
	}
	
	public void setLastUserInteraction(long lastUserInteraction) {
		container.lastUserInteraction = lastUserInteraction;
	}
	
	public void setLogin(Login login) {
		this.container.login = login;
	}
	
	public void setModules(List<de.cyletix.wms.models.settings.Module> modules) {
		container.modules = modules;
	}
	
	public void setQuantityRoundingDigits(int quantityRoundingDigits) {
		container.quantityRoundingDigits = quantityRoundingDigits;
	}
	
	public void setPriceRoundingDigits(int priceRoundingDigits) {
		container.priceRoundingDigits = priceRoundingDigits;
	}
	
	public void setCurrencySymbol(String currencySymbol) {
		container.currencySymbol = currencySymbol;
	}
	
	public void setHasSlSql(boolean val) {
		container.hasSlSql = val;
	}
	
	public void setSboVersion(int sboVersion) {
		container.sboVersion = sboVersion;
	}
	
	public void setWarehouses(List<Warehouse> warehouses) {
		container.warehouses = warehouses;
	}
	
	public void setLocations(List<Location> locations) {
		container.locations = locations;
	}
	
	public void setDefaultWarehouseCode(String defaultWarehouseCode) {
		container.defaultWarehouseCode = defaultWarehouseCode;
	}
	
	
	
	
	//
	// Lifecycle
	//
	public void save() {
		saveCompressed(true, "container", container);
	}
	
	public void restore() {
		if(!restored) {
			container = Util.ifNull((Container) loadCompressed(true, "container"), new Container());
			restored = true;
		}
	}
	
	
	
	
	//
	// Activity instance states
	//
	public void saveActivityState(String instanceUUID, Model data) {
		// The write runs in the background, so a restoreActivityState right after may not see it
		// yet; failures go to Util.error.
		Async.run(() -> {
			saveObject(true, "activityState_" + instanceUUID, data);
		}, null, Util::error);
	}
	
	public <T extends Model> T restoreActivityState(String instanceUUID) {
		// Returns null when no state was saved or it could not be decoded; T is an unchecked cast,
		// so it must match the saved type.
		return loadObject(true, "activityState_" + instanceUUID);
	}
	
	public void deleteActivityState(String instanceUUID) {
		deleteObject(true, "activityState_" + instanceUUID);
	}
}
