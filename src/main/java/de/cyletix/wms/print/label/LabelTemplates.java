/*
 * Builds label HTML by loading a named template from external storage and filling its @...@
 * placeholders through a TemplateReplacer. For a LabelInput, it derives the business partner,
 * unit, location and warehouse from the given document, line and serial. It then registers a value
 * for every known placeholder and lets the replacer resolve prices, dates, user inputs and
 * barcodes against the item. For a DlnPackage only the SSCC and a JSON form of the package are
 * offered. The two createLabelHtml overloads hand loading and filling to Async.run with the
 * caller's handlers, while getUserInputDefinitions scans a template for @input(...)@ markers so
 * the values can be collected before filling.
 */
package de.cyletix.wms.print.label;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.WriterException;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.util.InputDefinition;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

class LabelTemplates {

    /**
     * Six-digit year, month, day pattern used for GS1 dates, fixed to Locale.US rather than the
     * device default.
     */
    private final static DateFormat GS1DateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
    /**
     * Shared serializer for the packageData placeholder of package labels.
     */
    private static final Gson gson = new GsonBuilder().create();

    static List<InputDefinition> getUserInputDefinitions(String templateName) throws IOException {
        String content = getTemplate(templateName);
        Matcher matcher = TemplateReplacer.InputPlaceholderPattern.matcher(content);

        List<InputDefinition> inputs = new ArrayList<>();
        while (matcher.find()) {
            String key = matcher.group(1);
            String prompt = matcher.group(2);
            if (prompt != null) {
                // Group 2 still includes the square brackets, so the first and last characters are
                // cut off.
                prompt = prompt.substring(1, prompt.length() - 1);
            }
            String values = matcher.group(3);
            List<String> valueList = null;
            if (values != null) {
                // Group 3 starts with the semicolon, which is dropped before splitting on commas;
                // pieces are not trimmed, so a space after a comma stays part of the next value.
                valueList = Arrays.asList(values.substring(1).split(","));
            }
            InputDefinition inputDefinition = new InputDefinition(key, prompt, valueList, null);
            if (!inputs.contains(inputDefinition)) {
                inputs.add(inputDefinition);
            }
        }
        return inputs;
    }

    /**
     * Loads the template and fills it from a LabelInput. The lambda may throw the IOException and
     * WriterException of the steps it runs, and it is given to Async.run together with onResult
     * and onError.
     */
    static void createLabelHtml(String templateName, LabelInput labelInput,
                                Map<String, String> userInputs,
                                ResultHandler<String> onResult, ExceptionHandler onError) {
        Async.run(() -> {
            String template = getTemplate(templateName);
            return replacePlaceholders(template, labelInput, userInputs);
        }, onResult, onError);
    }

    /**
     * Same as the overload above, but fills from a DlnPackage, which offers only the sscc and
     * packageData placeholders.
     */
    static void createLabelHtml(String templateName, DlnPackage pkg,
                                Map<String, String> userInputs,
                                ResultHandler<String> onResult, ExceptionHandler onError) {
        Async.run(() -> {
            String template = getTemplate(templateName);
            return replacePlaceholders(template, pkg, userInputs);
        }, onResult, onError);
    }

    /**
     * Reads the whole template into a String. openLabelTemplate can return null for a name it
     * cannot open, and that case becomes an IOException naming the template. try-with-resources
     * skips close for a null resource, so the check can sit inside it.
     */
    private static String getTemplate(String templateName) throws IOException {
        try (InputStream is = ExternalStorage.get().openLabelTemplate(templateName)) {
            if (is == null) {
                throw new IOException("Label not found: " + templateName);
            }
            return Util.drainStream(is);
        }
    }


    static String replacePlaceholders(String template, LabelInput labelInput,
                                      Map<String, String> userInput) throws WriterException, IOException {
        Document document = labelInput.document;
        BusinessPartner bp = document == null ? null : document.businessPartner;
        Line<?> line = labelInput.line;
        Unit unit = line == null ? null : line.unit;
        Item item = labelInput.item;
        Batch batch = labelInput.batch;
        Serial serial = labelInput.serial;
        // Location precedence: an explicit location on the input, else the location of an IncLine,
        // else the serial's location; any other kind of line contributes none.
        Location location = null;
        if (labelInput.location != null) {
            location = labelInput.location;
        } else if (line instanceof IncLine) {
            location = ((IncLine) line).location;
        } else if (serial != null && serial.location != null) {
            location = serial.location;
        }
        // The warehouse follows the chosen location, and it is taken from the line only when no
        // location was found.
        Warehouse warehouse = null;
        if (location != null) {
            warehouse = location.warehouse;
        } else if (line != null) {
            warehouse = line.warehouse;
        }
        double quantity = labelInput.quantity;

        TemplateReplacer replacer = new TemplateReplacer();

        replacer.put("docNumber", document, d -> d.docNum);
        replacer.put("docForeignNumber", document, d -> d.foreignDocNum);
        replacer.put("docDate", document, d -> date(d.date));
        replacer.put("docDueDate", document, d -> date(d.dueDate));
        replacer.put("docReference", document, d -> d.reference);
        replacer.put("docComments", document, d -> d.comments);

        replacer.put("businessPartnerCode", bp, b -> b.code);
        replacer.put("businessPartnerName", bp, b -> b.name);

        replacer.put("lineNumber", line, li -> NF.format(li.lineId));
        replacer.put("lineItemName", line, li -> li.itemName);
        replacer.put("lineFreeText", line, li -> li.freeText);
        replacer.put("lineUnitName", line, Line::getUnitName);
        replacer.put("lineBPCatalogCode", line, li -> li.bpCatalogCode);
        replacer.put("lineBPCatalogName", line, li -> li.bpCatalogName);

        replacer.put("unitCode", unit, u -> u.code);
        replacer.put("unitName", unit, u -> u.name);
        replacer.put("unitQtyInBaseUnit", unit, u -> NF.format(u.getBaseRatio()));

        replacer.put("itemCode", item, i -> i.code);
        replacer.put("itemName", item, i -> i.name);
        replacer.put("itemForeignName", item, i -> Util.ifNull(i.foreignName, ""));
        replacer.put("itemBarcode", item, i -> Util.ifNull(i.barcode, ""));
        replacer.put("itemBarcodeGTIN12", item, i -> Util.gtinOfLength(i.barcode, 12));
        replacer.put("itemBarcodeGTIN13", item, i -> Util.gtinOfLength(i.barcode, 13));
        replacer.put("itemBarcodeGTIN14", item, i -> Util.gtinOfLength(i.barcode, 14));
        replacer.put("itemSupplierCatalogNumber", item, i -> i.supplierCatalogCode);
        replacer.put("itemAdditionalIdentifier", item, i -> i.additionalIdentifier);
        replacer.put("itemGroupName", item, i -> i.groupName);
        replacer.put("itemPurchasePackQty", item, i -> NF.format(i.purchasePackQty));
        replacer.put("itemSalesPackQty", item, i -> NF.format(i.salesPackQty));
        replacer.put("itemPurchaseUnitQty", item, i -> NF.format(i.purchaseUnitQty));
        replacer.put("itemSalesUnitQty", item, i -> NF.format(i.salesUnitQty));
        replacer.put("itemPurchaseUnitName", item, i -> i.unitNamePurchase);
        replacer.put("itemSalesUnitName", item, i -> i.unitNameSales);
        replacer.put("itemStockUnitName", item, i -> i.unitNameStock);
        replacer.put("itemPurchaseLength", item, i -> NF.format(i.purchaseLength));
        replacer.put("itemPurchaseWidth", item, i -> NF.format(i.purchaseWidth));
        replacer.put("itemPurchaseHeight", item, i -> NF.format(i.purchaseHeight));
        replacer.put("itemPurchaseLengthUnit", item, i -> Util.ifNull(i.purchaseLengthUnit, ""));
        replacer.put("itemPurchaseWidthUnit", item, i -> Util.ifNull(i.purchaseWidthUnit, ""));
        replacer.put("itemPurchaseHeightUnit", item, i -> Util.ifNull(i.purchaseHeightUnit, ""));
        replacer.put("itemSalesLength", item, i -> NF.format(i.salesLength));
        replacer.put("itemSalesWidth", item, i -> NF.format(i.salesWidth));
        replacer.put("itemSalesHeight", item, i -> NF.format(i.salesHeight));
        replacer.put("itemSalesLengthUnit", item, i -> Util.ifNull(i.salesLengthUnit, ""));
        replacer.put("itemSalesWidthUnit", item, i -> Util.ifNull(i.salesWidthUnit, ""));
        replacer.put("itemSalesHeightUnit", item, i -> Util.ifNull(i.salesHeightUnit, ""));
        replacer.put("itemPurchaseUnitContents", item, i -> unitContents(i.getPurchaseUnit(), i.unitBase));
        replacer.put("itemSalesUnitContents", item, i -> unitContents(i.getSalesUnit(), i.unitBase));
        replacer.put("itemStockUnitContents", item, i -> unitContents(i.unitStock, i.unitBase));
        // Fox fields are registered only under the FOX profile; under any other profile a template
        // using them fails with the unknown-placeholder error.
        if (Profile.prof == Profile.FOX) {
            replacer.put("itemFoxContentQty", item, i -> NF.format(i.foxContentQty));
            replacer.put("itemFoxUnitName", item, i -> i.foxUnitName);
            replacer.put("itemFoxUnitFactor", item, i -> NF.format(i.foxUnitFactor));
        }

        replacer.put("batchNumber", batch, Batch::getBatchNumber);
        replacer.put("batchProductionDate", batch, b -> date(b.productionDate));
        // GS1 variants use the yyMMdd pattern and print 000000 for a missing date, which keeps the
        // six-digit width, while the plain variants print three dashes.
        replacer.put("batchProductionGS1", batch, b -> gs1Date(b.productionDate));
        replacer.put("batchExpiryDate", batch, b -> date(b.expiryDate));
        replacer.put("batchExpiryGS1", batch, b -> gs1Date(b.expiryDate));
        replacer.put("batchAttr1", batch, b -> b.attr1);
        replacer.put("batchAttr2", batch, b -> b.attr2);
        replacer.put("batchDetails", batch, b -> b.details);

        replacer.put("serialNumber", serial, s -> s.serialNumber);
        replacer.put("serialMnfNumber", serial, s -> s.manufacturerNumber);
        replacer.put("serialLotNumber", serial, s -> s.lotNumber);
        replacer.put("serialDetails", serial, s -> s.details);
        replacer.put("serialFilmWidth", serial, s -> s.filmWidth);
        replacer.put("serialFilmLength", serial, s -> s.filmLength);
        replacer.put("serialFilmHeight", serial, s -> s.filmHeight);

        replacer.put("warehouseCode", warehouse, w -> w.code);
        replacer.put("warehouseName", warehouse, w -> w.name);

        replacer.put("locationCode", location, l -> l.code);
        replacer.put("locationBarcode", location, l -> Util.ifNull(l.barcode, "xxxxxxxxxx"));

        // Boxed so the generic put applies. It is never null, so the quantity is always formatted,
        // zero included.
        replacer.put("quantity", Double.valueOf(quantity), NF::format);

        return replacer.execute(template, item, userInput);
    }

    /**
     * Three dashes for a missing date, unlike the single dash the replacer uses for a missing
     * source object.
     */
    private static String date(Date d) {
        return d == null ? "---" : DF.format(d);
    }

    private static String gs1Date(Date d) {
        return d == null ? "000000" : GS1DateFormat.format(d);
    }

    static String replacePlaceholders(String template, DlnPackage pkg,
                                      Map<String, String> userInput) throws WriterException, IOException {
        TemplateReplacer replacer = new TemplateReplacer();
        replacer.put("sscc", pkg.sscc);
        replacer.put("packageData", gson.toJson(new de.cyletix.wms.print.label.model.Package(pkg)));
        return replacer.execute(template, null, userInput);
    }

    /**
     * Describes a unit as its ratio to the base unit followed by the base unit's name, and returns
     * -- when either unit is absent. Example: a ratio of 12 with a base unit named Piece gives the
     * NF-formatted 12, a space, then Piece.
     */
    private static String unitContents(Unit unit, Unit unitBase) {
        if (unit == null || unitBase == null) {
            return "--";
        }
        return NF.format(unit.getBaseRatio()) + " " + unitBase.name;
    }
}
