/*
 * Batch of an item in a warehouse with dates, attributes, location lists and assigned, picked and
 * counted quantities, written out through writableNodes. When the warehouse has locations,
 * assigned and picked quantities come from the location lists converted to the batch unit, and the
 * plain setters refuse to run. For items needing a uniquified number, batchNumber, productionDate
 * and supplierCode hold the split parts that getBatchNumber recombines. splitForPkl divides one
 * batch into pallet-sized parts.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Batch implements Model, B1Writable, Filterable {

    /**
     * -1 marks id and systemNumber as unset when the no-argument constructor is used.
     */
    public int id = -1;
    private int systemNumber = -1;
    public String batchNumber;
    public Item item;
    public Warehouse warehouse;
    public Status status;
    public Date productionDate;
    public Date expiryDate;
    public final List<Location> locations = new ArrayList<>();
    public final List<Location> locationsTo = new ArrayList<>();
    public String supplierCode;
    public int place;
    public int pallet;

    public int cheeseItemGroup;
    public int cheeseExpiryAddition;

    public String attr1;
    public String attr2;
    public String details;

    private double assignedQuantity; // use getAssignedQuantity
    private double pickedQuantity; // use getPickedQuantity
    private double countedQuantity;

    public Unit unit;
    public double baseDocAssignedQuantity;

    public enum Status {
        Released,
        NotAccessible,
        Locked
    }

    public Batch() {}

    /**
     * Takes no item, so it skips reverseUniquifiedBatchNumber, which needs one.
     */
    public Batch(int id, int systemNumber, String code, Status status, Date productionDate, Date expirationDate, String attribute1, String attribute2, String details) {
        this.id = id;
        this.systemNumber = systemNumber;
        this.batchNumber = Util.notNull(code, "");
        this.status = status;
        this.productionDate = productionDate;
        this.expiryDate = expirationDate;
        this.attr1 = attribute1;
        this.attr2 = attribute2;
        this.details = details;
    }

    public Batch(int id, int systemNumber, String code, Item item, Warehouse warehouse, Status status,
                 Date productionDate, Date expirationDate, String attribute1, String attribute2, String details) {
        this.id = id;
        this.systemNumber = systemNumber;
        this.batchNumber = Util.notNull(code, "");
        this.item = item;
        this.warehouse = warehouse;
        this.status = status;
        this.productionDate = productionDate;
        this.expiryDate = expirationDate;
        this.attr1 = attribute1;
        this.attr2 = attribute2;
        this.details = details;
        // Runs after item is assigned because the reversal calls item.needsUniquifiedBatchNumber.
        reverseUniquifiedBatchNumber();
    }

    // with uniquified batch number if needed
    public String getBatchNumber() {
        // Needs supplierCode too, set in this class only by the reversal or splitForPkl; otherwise
        // the stored number, or "" for null, is returned.
        if (item != null && item.needsUniquifiedBatchNumber() && supplierCode != null)
            return Cheese.uniquifiedBatchNumber(batchNumber, productionDate, supplierCode);
        else
            return Util.ifNull(batchNumber, "");
    }

    public void setAssignedQuantity(double assignedQuantity) {
        // With locations, getPickedQuantity ignores the field and a positive assigned field would
        // override the location sum; setAssignedQuantityForced skips the check.
        if (warehouse.hasLocations)
            throw new RuntimeException("Cannot directly set assignedQuantity; add locations.");
        this.assignedQuantity = assignedQuantity;
    }
    public void setPickedQuantity(double pickedQuantity) {
        if (warehouse.hasLocations)
            throw new RuntimeException("Cannot directly set pickedQuantity; add locations.");
        this.pickedQuantity = pickedQuantity;
    }

    public double getAssignedQuantity() {
        // A positive stored value wins; otherwise, for a warehouse with locations, each location's
        // assignedQuantity is converted to this unit and summed, e.g. 3 and 4 give 7; any other
        // case yields 0.
        return assignedQuantity > 0d ? assignedQuantity
                : (warehouse.hasLocations && !locations.isEmpty()) ? Fn.sum(locations, l -> Unit.convert(l.assignedQuantity, l.unit, unit))
                : 0d;
    }
    public double getPickedQuantity() {
        return warehouse.hasLocations ? Fn.sum(locations, l -> Unit.convert(l.pickedQuantity, l.unit, unit))
                : pickedQuantity;
    }
    /**
     * Converts from the batch unit to the item's stock unit, so unit and item must be set.
     */
    public final double getAssignedStockQuantity() { return Unit.convert(getAssignedQuantity(), unit, item.unitStock); }
    public final double getPickedStockQuantity() { return Unit.convert(getPickedQuantity(), unit, item.unitStock); }
    public final double getCountedStockQuantity() { return Unit.convert(getCountedQuantity(), unit, item.unitStock); }

    public boolean isExpired() {
        // Expired only strictly before now; a null expiryDate never expires.
        return expiryDate != null && expiryDate.getTime() < System.currentTimeMillis();
    }

    @Override
    public String[] getFilterStrings() {
        // Uses the stored batchNumber, not the uniquified form.
        return warehouse == null ? new String[] { batchNumber } : new String[] { batchNumber, warehouse.name };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Batch)) return false;
        Batch that = (Batch) o;
        return that.item.equals(item) && Objects.equals(that.warehouse, warehouse)
                && Objects.equals(that.getBatchNumber(), getBatchNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, batchNumber, warehouse);
    }

    @Override
    public Object[][] writableNodes() {
        // Quantities are in the stock unit; assignedQuantity is the larger of assigned and picked,
        // e.g. 5 and 7 writes 7.
        return new Object[][] {
                {"batchNumber", getBatchNumber()},
                {"productionDate", productionDate},
                {"expiryDate", expiryDate},
                {"attribute1", attr1},
                {"attribute2", attr2},
                {"details", details},
                {"assignedQuantity", Math.max(getAssignedStockQuantity(), getPickedStockQuantity())},
                {"countedQuantity", getCountedStockQuantity()},
                {"pickedQuantity", getPickedStockQuantity()},
                {"locations", new B1WritableList("location", locations)},
                {"locationsTo", new B1WritableList("location", locationsTo)},
                {"place", Integer.valueOf(place)},
                {"pallet", Integer.valueOf(pallet)},
                {"cheeseItemGroupId", Integer.valueOf(cheeseItemGroup)},
                {"cheeseExpiryAddition", Integer.valueOf(cheeseExpiryAddition)}
        };
    }

    @Override
    public String toString() {
        return "Batch{" +
                "batchNumber='" + batchNumber + '\'' +
                "}";
    }

    /**
     * Digits, a dash, six digits read as yyMMdd, a dash and digits.
     */
    private static final Pattern UniquifiedBatchNumberPattern =
            Pattern.compile("([0-9]+)-([0-9]{6})-([0-9]+)");

    private static final DateFormat UniquifiedBatchDF =
            new SimpleDateFormat("yyMMdd", Locale.US);

    /**
     * Leaves everything unchanged when the item needs no uniquified number, the pattern fails or
     * the date fails to parse; the fields are assigned only after a successful parse.
     */
    public void reverseUniquifiedBatchNumber() {
        if (!item.needsUniquifiedBatchNumber())
            return;
        Matcher m = UniquifiedBatchNumberPattern.matcher(batchNumber);
        if (!m.matches())
            return;

        // Locals shadow the fields until the assignments through this below.
        String batchNumber = m.group(1);
        String productionDateStr = m.group(2);
        String supplierCode = m.group(3);

        Date productionDate;
        try {
            productionDate = UniquifiedBatchDF.parse(productionDateStr);
        } catch (ParseException e) {
            return;
        }

        this.batchNumber = batchNumber;
        this.productionDate = productionDate;
        this.supplierCode = supplierCode;
    }

    public List<Batch> splitForPkl(double quantityAll, double quantityPerPallet) {
        // Rounds up, e.g. 25 in pallets of 10 gives 3 parts.
        int quantityNumParts = (int) Math.ceil(quantityAll / quantityPerPallet);
        List<Batch> parts = new ArrayList<>(quantityNumParts);
        for (int i = 0; i < quantityNumParts; i++) {
            // Parts start Released, with no attributes and no dates except the production date of
            // a reversed uniquified number. place and pallet count up from this batch's values.
            Batch part = new Batch(id, systemNumber, batchNumber, item, warehouse, Status.Released, null, null, null, null, null);
            if (supplierCode != null) {
                part.productionDate = productionDate;
                part.supplierCode = supplierCode;
            }
            part.place = place + i;
            part.pallet = pallet + i;
            // All parts but the last get a full pallet and the last the rest: 25 - 2*10 = 5,
            // giving 10, 10 and 5.
            part.assignedQuantity = (i < quantityNumParts-1) ? quantityPerPallet
                    : quantityAll - (quantityNumParts-1) * quantityPerPallet;
            part.unit = unit;
            parts.add(part);
        }
        return parts;
    }

    public double getCountedQuantity() {
        return countedQuantity;
    }

    /**
     * Bypasses the locations check; a positive value then overrides the location sum.
     */
    public void setAssignedQuantityForced(double assignedQuantity) {
        this.assignedQuantity = assignedQuantity;
    }
    public void setCountedQuantity(double countedQuantity) {
        this.countedQuantity = countedQuantity;
    }
}
