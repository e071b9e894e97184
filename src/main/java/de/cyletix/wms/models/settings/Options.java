package de.cyletix.wms.models.settings;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;

/**
 * Device options, edited in OptionsActivity and stored with the Settings.
 */
public class Options implements Model {

	/**
	 * The options in use: App sets them to the loaded Settings' options.
	 */
	public static Options opts;

	// Warehouse
	public String warehouseCode;
	public boolean overrideBaseLineWarehouse;
	public boolean filterWtqByWarehouse;
	public boolean filterPorByWarehouse;
	public boolean filterRdrByWarehouse;
	public boolean filterPklByWarehouse;
	public boolean filterPrrByWarehouse;
	public boolean filterRrrByWarehouse;
	public boolean filterWorByWarehouse;

	// Scanning, batches and serials
	public boolean keyboardBarcodeScan;
	public boolean scanToAddQuantity;
	public boolean enableWeightInBarcode;
	public boolean batchDatesHidden;
	public boolean expiryMandatory;
	public boolean batchDetailsEnabled;
	public boolean serialDetailsEnabled;
	public boolean globalSerials;
	public String filmSerialPrefix;

	// Documents
	public int defaultPriceList;
	public boolean wtrAcreLimitToWhs;
	public String wtrAcreShopWhsCode;
	public boolean pdnUseStockUnit;
	public boolean pdnNoDropShip;
	public boolean pklLinesInOverview;
	public boolean pklLineDetails;
	public boolean quickPicking;
	public boolean stayInPickListAfterPicked;
	public boolean ignoreLocationSortCode;
	public boolean pklDisableBsn;
	public boolean pklWarehouseStock;
	public boolean pklBaseDocOrder;
	public boolean dlnDueDateIsRdrDueDate;
	public boolean dlnPackaging;
	public boolean dlnPackagingDirect;
	public boolean dlnPackagingSsccGen;
	public boolean dlnPackagingBatches;
	public String acreDlnLocation;
	public boolean ipeWarehouseStock;
	public boolean ipnCannotCloseWorDoc;
	public boolean allowDraftBookings;
	public boolean showNonInventoryItems;
	public boolean negativeStockAllowed;
	public boolean negativeBinLocationAllowed;
	public boolean negativeQuantityAllowed;
	public boolean autoSelectDefaultBin;
	public boolean autoSelectCurrentBin;
	public boolean usernameAsDocComments;
	public boolean skipBookedDocActivity;
	public boolean noOverQuantity;
	public boolean showItemImages;
	public boolean showLineFreeText;
	public boolean acreIgnUnitPrice;
	public boolean acrePdnUnitPrice;

	// Display and session; 0 minutes means no login timeout, and 0 for densityDpi and fontScale
	// means not chosen yet.
	public int loginTimeoutMinutes;
	public String language = "";
	public String dateformat = "dateDE";
	public boolean overrideDisplayDensity;
	public int densityDpi;
	public float fontScale;

	// CHEESE
	public boolean mtpnNotifications;
	public String cheesePackMachine;

	// PPC
	public String ppcDepartment;
	public String ppcRouteStage;
	public boolean ppcItemImagesInOverview;
	public boolean ppcHideTotalTime;
	public boolean ppcSortByStartDate;

	/**
	 * Former option, moved into PrintSettings.zplIgnoreSizeLimit by Settings.update.
	 */
	public boolean ignoreZplBitmapLimit;

	/**
	 * The default warehouse, or null when none is chosen.
	 */
	public Warehouse getWarehouse() {
		return Str.empty(warehouseCode) ? null : B1IO.in().getWarehouse(warehouseCode);
	}

	/**
	 * The text a new serial number starts with (FILM).
	 */
	public String getSerialPrefix() {
		return Str.ifEmpty(filmSerialPrefix, "");
	}

}
