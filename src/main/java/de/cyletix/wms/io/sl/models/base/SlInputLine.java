package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.Date;
import java.util.List;

/// Document line of a document in SAP ServiceLayer
public class SlInputLine implements Model
{
    /// Code of the item in the document line.
    public String ItemCode; // MatNummer

    /// Description of the item in the document line.
    public String ItemDescription; // MAtName

    /// Sequence number of the line in the document.
    public Integer LineNum; // MatLine

    /// Warehouse where the item in the document line is included.
    public String WarehouseCode; // Lagercode (Welches Lager)

    /// Shipment destination, such as a post code or an identifier for an address in the Business Partner Master Data.
    public String ShipToCode;

    /// Description of the shipment destination.
    public String ShipToDescription;

    /// Number of units in the line.
    public Double Quantity; // Quantity
    /**
     * Quantities are boxed, so null means not given, as distinct from 0.
     */
    public Double PickQuantity; // ziel

    public String Text;

    /// Total remaining open quantity for a line of a document.
    public Double RemainingOpenQuantity;

    /**
     * Typed as Object, so any value shape is accepted, and readers must check the runtime type
     * before using it.
     */
    public Object BaseType; // OrderEntry
    public String FromWarehouseCode; // HerkunftLager
    public String MeasureUnit; // Einheit
    public Double UnitsOfMeasurment; // UnitofMeasurement
    public Integer UoMEntry; // UoMEntry

    /**
     * Line status is kept as the raw string.
     */
    public String LineStatus;

    /// Date on which the products are to be shipped.
    public Date ShipDate;

    /// Number of a supplier's catalogue.
    public String SupplierCatNum;

    /// Lines of serial numbers for this document
    public List<SlLineSerial> SerialNumbers;

    /// Lines of batch numbers for this document
    public List<SlLineBatch> BatchNumbers;

    /// Additional expenses of the line
    public List<SlLineAdditionalExpense> DocumentLineAdditionalExpenses;
}
