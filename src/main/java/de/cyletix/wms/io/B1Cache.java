package de.cyletix.wms.io;

import de.cyletix.wms.io.util.VolatileCache;
import de.cyletix.wms.models.acre.AcreDamageType;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.Fn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Master data of the current company, shared by an input client and its constructor. A list that
 * is still null has not been loaded yet; the maps start empty and are filled as rows are read.
 * Warehouses and locations are also kept in RuntimeStorage, so a cache made after a process
 * restart starts with them.
 */
public class B1Cache {

	public Warehouse defaultWarehouse;
	public List<Warehouse> activeWarehouses;
	private Map<String, Warehouse> warehouseMap = new HashMap<>();

	public List<Location> locationList;
	public Map<Integer, Location> locationsById = new HashMap<>();
	public Map<String, Location> locationsByCode = new HashMap<>();
	public Map<String, Location> locationsByBarCode = new HashMap<>();
	public Map<String, List<Location>> locationsByWarehouse = new HashMap<>();

	public List<BusinessPartner> bpList;
	public List<BusinessPartner> customerList;
	public List<BusinessPartner> supplierList;
	public Map<String, BusinessPartner> bpMap = new HashMap<>();
	/**
	 * Partner code, then address name.
	 */
	public Map<String, Map<String, Address>> addressMap = new HashMap<>();

	public Map<String, Item> itemMap = new HashMap<>();
	/**
	 * Create time of the newest item read so far; items are read again only when newer.
	 */
	public long maxItemCreateTime = -1;
	/**
	 * Barcodes are assigned in the ERP while the app runs, so lookups expire.
	 */
	public final VolatileCache<String, List<Barcode>> barcodesMap = new VolatileCache<>();
	public final Map<Integer, List<Unit>> unitsByGroup = new HashMap<>();
	public final Map<String, List<Unit>> itemPurchaseUnits = new HashMap<>();
	public final Map<String, List<Unit>> itemSalesUnits = new HashMap<>();
	public final Map<Integer, List<String>> distributionRulesMap = new HashMap<>();

	public String globalLocationNumber;
	public List<PackageType> packageTypeList;
	public List<PriceList> priceLists;
	public List<AcreDamageType> acreDamageTypes;

	public List<Resource> resourceList;
	public Map<String, Resource> resourceMap = new HashMap<>();
	public List<ResourceGroup> resourceGroupList;
	public Map<Integer, ResourceGroup> resourceGroupMap = new HashMap<>();
	public List<RouteStage> routeStageList;
	public Map<Integer, RouteStage> routeStageMap = new HashMap<>();
	public List<AttrConfig> ppcAttrConfig;
	public List<Resource> ppcResources;

	public B1Cache() {
		RuntimeStorage sto = RuntimeStorage.get();
		if (sto.getWarehouses() != null) {
			setWarehouses(sto.getWarehouses(), sto.getDefaultWarehouseCode());
		}
		if (sto.getLocations() != null) {
			setLocations(sto.getLocations());
		}
	}

	/**
	 * Returns null for a null or unknown code. Inactive warehouses are found too.
	 */
	public Warehouse getWarehouse(String code) {
		return code == null ? null : warehouseMap.get(code);
	}

	/**
	 * Takes all warehouses of the company; only the active ones are listed.
	 */
	public void setWarehouses(List<Warehouse> warehouses, String defaultWarehouseCode) {
		warehouseMap = Fn.toMap(warehouses, it -> it.code);
		activeWarehouses = Fn.filter(warehouses, it -> it.active);
		defaultWarehouse = getWarehouse(defaultWarehouseCode);
		RuntimeStorage sto = RuntimeStorage.get();
		sto.setWarehouses(warehouses);
		sto.setDefaultWarehouseCode(defaultWarehouseCode);
	}

	/**
	 * Every known warehouse gets a list, empty when it has no locations.
	 */
	public void setLocations(List<Location> locations) {
		locationList = locations;
		locationsById = Fn.toMap(locations, it -> it.id);
		locationsByCode = Fn.toMap(locations, it -> it.code);
		locationsByBarCode = Fn.toMapSkipNullKeys(locations, it -> it.barcode);
		locationsByWarehouse = new HashMap<>();
		for (String code : warehouseMap.keySet()) {
			locationsByWarehouse.put(code, new ArrayList<>());
		}
		for (Location location : locations) {
			String code = location.warehouse == null ? null : location.warehouse.code;
			List<Location> list = locationsByWarehouse.get(code);
			if (list == null) {
				locationsByWarehouse.put(code, list = new ArrayList<>());
			}
			list.add(location);
		}
		RuntimeStorage.get().setLocations(locations);
	}
}
