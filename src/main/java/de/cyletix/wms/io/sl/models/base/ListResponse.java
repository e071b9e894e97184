/*
 * Generic response body whose value field holds a list of model objects, plus one empty concrete
 * subclass per element type. Each subclass binds the type argument in its own declaration, so,
 * unlike ListResponse.class, the element type stays readable through reflection on the generic
 * superclass after erasure. Pick the subclass matching the expected elements.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.models.dln.SlDlnPackageType;
import de.cyletix.wms.io.sl.models.ppc.SlPpcParamInput;
import de.cyletix.wms.util.Model;

import java.util.List;

public class ListResponse<T extends Model> extends SlResponseBody
{
    /**
     * List of returned elements; its element type is fixed by whichever subclass is used.
     */
    public List<T> value;

    /**
     * None of these subclasses adds fields or methods; they only name a concrete type for each
     * element class.
     */
    public static class PriceLists extends ListResponse<SlPriceList> {}
    public static class ParamInputs extends ListResponse<SlPpcParamInput> {}
    public static class RouteStages extends ListResponse<SlRouteStage> {}
    public static class ResourceGroups extends ListResponse<SlResourceGroup> {}
    public static class Resources extends ListResponse<SlResource> {}
    public static class PackageTypes extends ListResponse<SlDlnPackageType> {}
    public static class Locations extends ListResponse<SlLocation> {}
    public static class SerialDetails extends ListResponse<SlSerialDetails> {}
    public static class Serials extends ListResponse<SlSerial> {}
    public static class BatchDetails extends ListResponse<SlBatchDetails> {}
    public static class BarCodes extends ListResponse<SlBarcode> {}
    public static class ItemWarehouses extends ListResponse<SlItemWarehouseInfo> {}
    public static class ItemUnits extends ListResponse<SlItemUnits> {}
    public static class ItemQuantities extends ListResponse<SlItemQuantities> {}
    public static class ItemPrices extends ListResponse<SlItemPrices> {}
    public static class ItemBpCatalog extends ListResponse<ItemBpCatalogEntry> {}
    public static class Items extends ListResponse<SlItem> {}
    public static class ItemGroups extends ListResponse<SlItemGroup> {}
    public static class WeightUnits extends ListResponse<SlWeightUnit> {}
    public static class LengthUnits extends ListResponse<SlLengthUnit> {}
    public static class Units extends ListResponse<SlUnit> {}
    public static class UnitGroups extends ListResponse<SlUnitGroup> {}
    public static class Warehouses extends ListResponse<SlWarehouse> {}
    public static class DistributionRules extends ListResponse<SlDistributionRule> {}
    public static class DocSpecialLines extends ListResponse<SlDocSpecialLines> {}
    public static class DocWarehouses extends ListResponse<SlDocWarehouse> {}
    public static class BusinessPartners extends ListResponse<SlBusinessPartner> {}
    /**
     * Each element is an ExpandedEmployeesInfo wrapping a nested EmployeesInfo, not a bare integer
     * ID.
     */
    public static class EmployeeIds extends ListResponse<ExpandedEmployeesInfo> {}
}
