/*
 * Holds one item's master data in immutable fields set through a single positional constructor,
 * plus a block of mutable profile-specific fields that are assigned later. Identity is the item
 * code alone: equals, hashCode and the MT object code getters all use it, and the attachment path
 * embeds it. getFilterStrings serves text search, and matchesBarcode serves exact scans.
 * Profile.prof switches the display name and the batch-number rule. Private unit and method fields
 * are read only through accessors that fall back to defaults when they are null.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.ObjectType;
import de.cyletix.wms.models.ppc.PpcItemType;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

public class Item implements Model, Filterable, HasAttachments, MTObject {

  public final String code;
  public final String name;
  public final String foreignName;
  public final String barcode;
  public final String additionalIdentifier;
  public final String supplierCatalogCode;
  public final int groupId;
  public final String groupName;
  public final boolean hasBatches;
  public final boolean hasSerials;
  /**
   * Read through bsnMethod, which substitutes EveryTransaction when this is null.
   */
  private final BatchOrSerialMethod batchOrSerialMethod;
  private final PickIssueMethod pickIssueMethod;
  public final int unitGroupId;
  public final Unit unitBase;
  /**
   * unitPurchase and unitSales are read through getPurchaseUnit and getSalesUnit, which fall back
   * to unitStock when they are null.
   */
  private final Unit unitPurchase;
  private final Unit unitSales;
  public final Unit unitStock;

  public final String unitNamePurchase;
  public final String unitNameSales;
  public final String unitNameStock;
  public final double purchaseUnitQty;
  public final double salesUnitQty;
  public final double purchasePackQty;
  public final double salesPackQty;
  public final double purchaseLength;
  public final String purchaseLengthUnit;
  public final double purchaseWidth;
  public final String purchaseWidthUnit;
  public final double purchaseHeight;
  public final String purchaseHeightUnit;
  public final double purchaseWeight;
  public final String purchaseWeightUnit;
  public final double salesLength;
  public final String salesLengthUnit;
  public final double salesWidth;
  public final String salesWidthUnit;
  public final double salesHeight;
  public final String salesHeightUnit;
  public final double salesWeight;
  public final String salesWeightUnit;
  public final Warehouse defaultWarehouse;
  public final String defaultSupplierCode;
  public final boolean property1;
  public final boolean property2;
  public final boolean property3;
  public final boolean property4;
  public final boolean isSalesItem;
  public final boolean isSalesList;
  public final boolean isPurchaseItem;
  public final boolean isInventoryItem;
  public final int leadTime;
  public final boolean isActive;
  public final PpcItemType ppcItemType;
  public final String itemPicture;
  public final String userText;

  /**
   * Arguments are positional, and their order differs from the field order. Pack quantities follow
   * unit quantities on each side (purchaseUnitQty, purchasePackQty, salesUnitQty, salesPackQty),
   * and the eight dimension values come before their eight unit strings. A shifted argument
   * therefore compiles but lands in the wrong field.
   */
  public Item(
      String code,
      String name,
      String foreignName,
      String barcode,
      String additionalIdentifier,
      String supplierCatalogCode,
      int groupId,
      String groupName,
      boolean hasBatches,
      boolean hasSerials,
      BatchOrSerialMethod batchOrSerialMethod,
      PickIssueMethod pickIssueMethod,
      int unitGroupId,
      Unit unitBase,
      Unit unitPurchase,
      Unit unitSales,
      Unit unitStock,
      String unitNamePurchase,
      String unitNameSales,
      String unitNameStock,
      double purchaseUnitQty,
      double purchasePackQty,
      double salesUnitQty,
      double salesPackQty,
      double purchaseLength,
      double purchaseWidth,
      double purchaseHeight,
      double purchaseWeight,
      double salesLength,
      double salesWidth,
      double salesHeight,
      double salesWeight,
      String purchaseLengthUnit,
      String purchaseWidthUnit,
      String purchaseHeightUnit,
      String purchaseWeightUnit,
      String salesLengthUnit,
      String salesWidthUnit,
      String salesHeightUnit,
      String salesWeightUnit,
      Warehouse defaultWarehouse,
      String defaultSupplierCode,
      boolean property1,
      boolean property2,
      boolean property3,
      boolean property4,
      boolean isSalesItem,
      boolean isSalesList,
      boolean isPurchaseItem,
      boolean isInventoryItem,
      int leadTime,
      boolean isActive,
      PpcItemType ppcItemType,
      String itemPicture,
      String userText) {
    // code passes through Util.notNull, while name and foreignName pass through Util.ifNull, each
    // with "" as the second argument. equals and hashCode call methods on code, so it must end up
    // non-null.
    this.code = Util.notNull(code, "");
    this.name = Util.ifNull(name, "");
    this.foreignName = Util.ifNull(foreignName, "");
    this.barcode = barcode;
    this.additionalIdentifier = additionalIdentifier;
    this.supplierCatalogCode = supplierCatalogCode;
    this.groupId = groupId;
    this.groupName = groupName;
    this.hasBatches = hasBatches;
    this.hasSerials = hasSerials;
    this.batchOrSerialMethod = batchOrSerialMethod;
    this.pickIssueMethod = pickIssueMethod;
    this.unitGroupId = unitGroupId;
    this.unitBase = unitBase;
    this.unitPurchase = unitPurchase;
    this.unitSales = unitSales;
    this.unitStock = unitStock;
    this.unitNamePurchase = unitNamePurchase;
    this.unitNameSales = unitNameSales;
    this.unitNameStock = unitNameStock;
    this.purchaseUnitQty = purchaseUnitQty;
    this.salesUnitQty = salesUnitQty;
    this.purchasePackQty = purchasePackQty;
    this.salesPackQty = salesPackQty;
    this.purchaseLength = purchaseLength;
    this.purchaseLengthUnit = purchaseLengthUnit;
    this.purchaseWidth = purchaseWidth;
    this.purchaseWidthUnit = purchaseWidthUnit;
    this.purchaseHeight = purchaseHeight;
    this.purchaseHeightUnit = purchaseHeightUnit;
    this.purchaseWeight = purchaseWeight;
    this.purchaseWeightUnit = purchaseWeightUnit;
    this.salesLength = salesLength;
    this.salesLengthUnit = salesLengthUnit;
    this.salesWidth = salesWidth;
    this.salesWidthUnit = salesWidthUnit;
    this.salesHeight = salesHeight;
    this.salesHeightUnit = salesHeightUnit;
    this.salesWeight = salesWeight;
    this.salesWeightUnit = salesWeightUnit;
    this.defaultWarehouse = defaultWarehouse;
    this.defaultSupplierCode = defaultSupplierCode;
    this.property1 = property1;
    this.property2 = property2;
    this.property3 = property3;
    this.property4 = property4;
    this.isSalesItem = isSalesItem;
    this.isSalesList = isSalesList;
    this.isPurchaseItem = isPurchaseItem;
    this.isInventoryItem = isInventoryItem;
    this.leadTime = leadTime;
    this.isActive = isActive;
    this.ppcItemType = ppcItemType;
    this.itemPicture = itemPicture;
    this.userText = userText;
  }



  public String displayName() {
    // Under the MMT profile, foreignName "A" and name "B" give "A / B"; other profiles show only
    // the name.
    return Profile.prof == Profile.MMT ? (foreignName + " / " + name) : Util.ifNull(name, "");
  }


  @Override
  public String[] getFilterStrings() {
    // Text search covers these six identifying strings; group name, units and the later mutable
    // fields are not searched.
    return new String[]{
        code,
        name,
        foreignName,
        barcode,
        additionalIdentifier,
        supplierCatalogCode,
    };
  }

  public boolean matchesBarcode(String bc) {
    // Empty input never matches. Otherwise the scan is compared by exact, case-sensitive equality
    // against the four code-like fields; names are not checked.
    if (Str.empty(bc)) return false;
    return bc.equals(code) ||
        bc.equals(barcode) ||
        bc.equals(additionalIdentifier) ||
        bc.equals(supplierCatalogCode);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof and compares only the code, so a subclass instance with the same code equals
    // a plain Item, unlike Document, which requires the same class.
    if (!(o instanceof Item)) return false;
    Item item = (Item) o;
    return code.equals(item.code);
  }

  @Override
  public int hashCode() {
    // Hashes the code alone, matching equals.
    return code.hashCode();
  }

  @Override
  public String toString() {
    return "Item{" +
        "code='" + code + '\'' +
        ", name='" + name + '\'' +
        '}';
  }


  /**
   * These mutable, profile-specific fields are set after construction and take no part in
   * equality, hashing or text filtering.
   */
  public boolean usesPackagingDay;
  public int cheeseExpiryRemainder;
  public String cheeseProdDays;
  public String cheesePackagingMachine;
  public String hsbPpcProductionText;
  public boolean isCoatingPowder;
  public boolean isCoatingPackaging;
  public String coatingBPCode;
  public boolean isCheeseCnbItem;
  public String cheeseGroupDescription;
  public int cheesePiecesPerUnit;
  public boolean isCheeseIngredient;
  public boolean alfaQCNeeded;
  public String foxUnitName;
  public double foxUnitFactor;
  public String gsvtType;
  public double foxContentQty;

  public boolean needsUniquifiedBatchNumber() {
    // True only under the CHEESE profile, and only for the two listed codes.
    return Profile.prof == Profile.CHEESE && (code.equals("5001") || code.equals("5002"));
  }

  @Override
  public ObjectType getMTObjectType() {
    return ObjectType.Item;
  }

  public BatchOrSerialMethod bsnMethod() {
    return batchOrSerialMethod == null ? BatchOrSerialMethod.EveryTransaction : batchOrSerialMethod;
  }

  public PickIssueMethod pickMethod() {
    // A null pick method is read as ByBatchOrSerial.
    return pickIssueMethod == null ? PickIssueMethod.ByBatchOrSerial : pickIssueMethod;
  }

  @Override
  public String attachmentsApiPath() {
    // The code goes inside single quotes, so code "A1" yields Items('A1')/AttachmentEntry, with no
    // document-style id path.
    return "Items('" + code + "')/AttachmentEntry";
  }

  /**
   * The MT object accessors expose barcode, code and name; both the code and the display code
   * return the item code.
   */
  @Override
  public String getMTObjectBarcode() {
    return barcode;
  }

  @Override
  public String getMTObjectCode() {
    return code;
  }

  @Override
  public String getMTObjectDisplayCode() {
    return code;
  }

  @Override
  public String getMTObjectName() {
    return name;
  }

  public Unit getPurchaseUnit() {
    // Falls back to the stock unit when no purchase unit was supplied; getSalesUnit does the same
    // for sales.
    return unitPurchase == null ? unitStock : unitPurchase;
  }

  public Unit getSalesUnit() {
    return unitSales == null ? unitStock : unitSales;
  }
}
