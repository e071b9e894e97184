/*
 * Shows the lines of a warehouse document as a list, with a header, a footer and label printing.
 * onCreate reads an optional document, an optional base document and lists of lines and text lines
 * from the intent decoder. It fills the header from whichever document is present and hands the
 * lists to the parent list screen. Each line row is drawn by prepareView through a chain of small
 * setters, which subclasses can override. The row colour compares the line's quantity with its
 * base line's open quantity, both in stock units. Label printing narrows a line down to a batch,
 * serial or location, through dialogs when there are several, before passing a LabelInput to
 * LabelPrinter.
 */
package de.cyletix.wms.ui.generic;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.print.label.LabelInput;
import de.cyletix.wms.print.label.LabelPrinter;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListAdapter;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * L is the list item type and belongs to documents of type D; V is the row view holder type, but
 * makeListItemViews always builds a LineViews and prepareView casts back to it.
 */
public abstract class LinesActivity<
    S extends ListActivity.State<L>,
    D extends Document,
    L extends Line<D>,
    V extends ViewsDeclarator
    >
    extends ListActivity<S, L, V>
{
    /**
     * Keys under which onCreate looks up models in the decoder: DOCUMENT and BASE_DOC hold single
     * documents, LINES and TEXT_LINES hold lists, and any of them may be absent.
     */
    public static final String DOCUMENT = "document";
    public static final String BASE_DOC = "base doc";
    public static final String LINES = "lines";
    public static final String TEXT_LINES = "text lines";

    /**
     * TextViews of the header frame, bound in onCreate; productTextView is not written by any
     * header method in this class.
     */
    public static class HeaderViews extends ViewsDeclarator {
        public TextView date2TextView;
        public TextView dateTextView;
        public TextView bpNameTextView;
        public TextView addressTextView;
        public TextView commentsTextView;

        public TextView productTextView;

        protected HeaderViews() {}
    }

    /**
     * Views of one line row; prepareView and its helpers fill only some of these, and fields such
     * as onHandQtyTextView or quantity2TextView are not set anywhere in this class.
     */
    public static class LineViews extends ViewsDeclarator {
        public TextView discardedTextView;
        public TextView itemCodeTextView;
        public TextView itemNameTextView;
        public TextView barcodeTextView;
        public TextView quantityTextView;
        public TextView quantity2TextView;
        public TextView totalPriceTextView;
        public TextView baseDocTextView;
        public TextView dueDateTextView;
        public TextView locationInfoTextView;
        public TextView addressTextView;
        public TextView onHandQtyTextView;
        public TextView committedQtyTextView;
        public TextView packageTypeTextView;
        public TextView acreCostCodeDeptTextView;
        public TextView acreCostCodeLocTextView;
        public TextView batchOrSerialInfoTextView;
        public TextView CheckWarehouseTextView;
        public TextView alfaQCNeededTextView;
        public TextView freeTextView;
    }

    public static class TextLineViews extends ViewsDeclarator {
        public TextView textView;
    }

    /**
     * Only refreshFooter writes to this footer, and only under the ACRE profile.
     */
    protected static class FooterViews extends ViewsDeclarator {
        public TextView totalPriceTextView;
    }

    protected HeaderViews header;
    protected FooterViews footer;

    /**
     * Either may be null; onCreate uses document for the header if present, and the row helpers
     * use baseDoc to pick the background of lines without a base line and to decide whether to
     * show a per-row base document number.
     */
    protected D document;
    protected Document baseDoc;

    @Override protected int headerLayout() {
        return R.layout.header_lines;
    }

    @Override protected int listHeaderLayout() {
        return R.layout.list_header_lines;
    }

    @Override protected int footerLayout() {
        return R.layout.footer_lines;
    }

    @Override protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        // Header and footer must be bound before the setup methods below run, because those
        // methods write straight into these views.
        header = new HeaderViews().init(views.headerFrame);
        footer = new FooterViews().init(views.footerFrame);

        document = decoder.getModel(DOCUMENT);
        baseDoc = decoder.getModel(BASE_DOC);

        // Header precedence is document first, then baseDoc; with neither, every date, partner,
        // address and comment field is hidden.
        if (document != null) {
            setupDocumentHeader();
        } else if (baseDoc != null) {
            setupBaseDocHeader();
        } else {
            hideDocHeaderFields();
        }

        // A missing list is skipped, so the screen can open with no lines or no text lines.
        List<L> lines = decoder.getModelList(LINES);
        if (lines != null) {
            addItems(lines);
        }

        List<TextLine> textLines = decoder.getModelList(TEXT_LINES);
        if (textLines != null) {
            setTextLines(textLines);
        }
    }

    /**
     * The document date line is always shown, with "--" when the date is null, while due date,
     * partner, address and comments are hidden when missing or, for the address, invalid.
     */
    protected void setupDocumentHeader() {
        if (document.docNum != null) {
            setTitle(getDocNumText(document));
        }

        String dateStr = document.date != null
            ? DF.format(document.date)
            : "--";
        header.dateTextView.setText(getString(R.string.lines_text_doc_date, dateStr));

        if (document.dueDate != null) {
            String dueDateStr = DF.format(document.dueDate);
            header.date2TextView.setText(
                getString(getDueDateStringRef(document), dueDateStr));
        } else {
            header.date2TextView.setVisibility(View.GONE);
        }

        if (document.businessPartner != null) {
            header.bpNameTextView.setText(document.businessPartner.name);
        } else {
            header.bpNameTextView.setVisibility(View.GONE);
        }

        if (document.address != null && document.address.isValid) {
            header.addressTextView.setText(document.address.formatLong());
        } else {
            header.addressTextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(document.comments)) {
            header.commentsTextView.setText(document.comments);
        } else {
            header.commentsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * For a base document the due date goes into the primary date field, and the second date field
     * is always hidden.
     */
    protected void setupBaseDocHeader() {
        if (baseDoc.docNum != null) {
            setTitle(getBaseDocNumText(baseDoc));
        }

        if (baseDoc.dueDate != null) {
            String dateStr = DF.format(baseDoc.dueDate);
            header.dateTextView.setText(
                getString(getDueDateStringRef(baseDoc), dateStr));
        } else {
            header.dateTextView.setVisibility(View.GONE);
        }

        header.date2TextView.setVisibility(View.GONE);

        if (baseDoc.businessPartner != null) {
            header.bpNameTextView.setText(baseDoc.businessPartner.name);
        } else {
            header.bpNameTextView.setVisibility(View.GONE);
        }

        if (baseDoc.address != null && baseDoc.address.isValid) {
            header.addressTextView.setText(baseDoc.address.formatLong());
        } else {
            header.addressTextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(baseDoc.comments)) {
            header.commentsTextView.setText(baseDoc.comments);
        } else {
            header.commentsTextView.setVisibility(View.GONE);
        }
    }

    protected void hideDocHeaderFields() {
        header.dateTextView.setVisibility(View.GONE);
        header.date2TextView.setVisibility(View.GONE);
        header.bpNameTextView.setVisibility(View.GONE);
        header.addressTextView.setVisibility(View.GONE);
        header.commentsTextView.setVisibility(View.GONE);
    }

    protected abstract String getDocNumText(Document document);

    protected abstract String getBaseDocNumText(Document baseDoc);

    protected void setTextLines(List<TextLine> textLines) {
        setSpecialItems(textLines);
    }

    protected List<TextLine> getTextLines() {
        // Raw cast: every special item is treated as a TextLine, the same assumption
        // prepareSpecialItemView makes.
        return (List) getSpecialItems();
    }

    /**
     * Hook for subclasses that need a different due-date label per document; the Line overload
     * serves the row due-date text.
     */
    protected int getDueDateStringRef(Document document) {
        return R.string.lines_text_due_date;
    }

    protected int getDueDateStringRef(Line<?> line) {
        return R.string.lines_text_due_date;
    }

    /**
     * Both item changes and list refreshes recompute the footer, so the shown total follows the
     * current items.
     */
    @Override protected void afterItemsChanged() {
        super.afterItemsChanged();
        refreshFooter();
    }

    @Override protected void refreshList() {
        super.refreshList();
        refreshFooter();
    }

    protected void refreshFooter() {
        // Under any other profile the footer is left untouched and keeps the layout's default
        // visibility.
        if (Profile.prof != Profile.ACRE) return;

        // Sums getTotalPrice over all items; lines totalling 10.5 and -10.5 sum to 0, which hides
        // the footer.
        double total = Fn.sum(getItems(), Line::getTotalPrice);

        if (total != 0) {
            footer.totalPriceTextView.setVisibility(View.VISIBLE);
            String totalStr = NF.formatPriceWithCurrency(total);
            footer.totalPriceTextView.setText("Total: " + totalStr);
        } else {
            footer.totalPriceTextView.setVisibility(View.GONE);
        }
    }

    @Override protected int listItemLayout() {
        return R.layout.list_item_line;
    }

    @Override protected V makeListItemViews() {
        // Unchecked cast; it only works because prepareView casts v.views back to LineViews.
        return (V) new LineViews();
    }

    @Override protected int listSpecialItemLayout() {
        return R.layout.list_item_text_line;
    }

    @Override protected ViewsDeclarator makeListSpecialItemViews() {
        return new TextLineViews();
    }

    @Override protected void prepareView(ListItemView<V, L> v) {
        LineViews vv = (LineViews) v.views;
        L line = v.item;

        // Reset first, so that rows for which setLineBackground sets no colour end up transparent.
        v.setBackgroundResource(R.color.transparent);

        vv.itemCodeTextView.setText(line.item.code);
        // The base line's item name takes precedence over the line's own display name.
        if (line.baseLine != null) {
            vv.itemNameTextView.setText(line.baseLine.itemName);
        } else {
            vv.itemNameTextView.setText(line.itemDisplayName());
        }

        if (Str.nonempty(line.item.barcode)) {
            vv.barcodeTextView.setVisibility(View.VISIBLE);
            vv.barcodeTextView.setText(
                getString(R.string.lines_text_barcode, line.item.barcode));
        } else {
            vv.barcodeTextView.setVisibility(View.GONE);
        }

        // The setters are independent of each other; each decides the visibility of its own view.
        setLineQuantityTexts(vv, line);
        setLineBackground(v, line);
        setLineBaseDocText(vv, line);
        setLineDueDateText(vv, line);
        setLineAddressText(vv, line);
        setLineBatchOrSerialsText(vv, line);
        setLineLocationInfoText(vv, line);
        setLineCostCodeInfoText(vv, line);
        setLineFreeText(vv, line);

        vv.discardedTextView.setVisibility(line.discarded ? View.VISIBLE : View.GONE);
    }

    @Override protected void prepareSpecialItemView(ListItemView<?, ListAdapter.SpecialItem> v) {
        TextLineViews vv = (TextLineViews) v.views;
        TextLine textLine = (TextLine) v.item;

        // Text lines are rendered as HTML, not as plain text.
        vv.textView.setText(Html.fromHtml(textLine.text));
    }

    protected void setLineQuantityTexts(LineViews vv, L line) {
        Line<?> baseLine = line.baseLine;
        // Both quantities are expressed in line.unit, so a base line kept in another unit is
        // converted before the pair "quantity / open" is formatted.
        double quantity = getLineQuantity(line, line.unit);
        String unitName = line.getUnitName();
        if (baseLine != null) {
            double openQuantity = getBaseLineOpenQuantity(baseLine, line.unit);
            vv.quantityTextView.setText(
                NF.format(quantity, openQuantity, unitName));
        }
        else {
            vv.quantityTextView.setText(
                NF.format(quantity, unitName));
        }

        // Line total is shown only for a non-zero unit price; a price of 0 hides it even if the
        // quantity is large.
        if (line.unitPrice != 0) {
            vv.totalPriceTextView.setVisibility(View.VISIBLE);
            String totalPrice = NF.formatPriceWithCurrency(line.getTotalPrice());
            vv.totalPriceTextView.setText("Line Total: " + totalPrice);
        } else {
            vv.totalPriceTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Colours a row by how the line's quantity compares with what is still open on its base line,
     * in stock units. Lines without a base line are blue only when the screen has a base document.
     * A stock quantity of 0 keeps the default background. Otherwise, against an open quantity of
     * 5, a quantity of 5 is green, 3 is yellow and 7 is red.
     */
    protected void setLineBackground(View v, L line) {
        if (line.baseLine == null) {
            if (baseDoc != null) {
                v.setBackgroundResource(R.color.blue);
            }
            return;
        }

        double quantity = getLineStockQuantity(line);
        if (quantity == 0)
        { //default background
            return;
        }

        double openQuantity = getBaseLineOpenStockQuantity(line.baseLine);
        // Exact equality is checked first; formatted equality also catches values such as
        // 4.9999999 against 5 that print the same.
        if (quantity == openQuantity ||
            //Formatted comparison tolerates floating point differences
            NF.format(quantity).equals(NF.format(openQuantity))) {
            v.setBackgroundResource(R.color.green);
        }
        else if (quantity < openQuantity) {
            v.setBackgroundResource(R.color.yellow);
        }
        else {
            //quantity > openQuantity
            v.setBackgroundResource(R.color.red);
        }
    }

    protected void setLineBaseDocText(LineViews vv, L line) {
        // Each row shows its base document number only when the header is not already showing a
        // base document.
        if (line.baseLine != null && baseDoc == null) {
            vv.baseDocTextView.setVisibility(View.VISIBLE);
            String baseDocNumText = getBaseDocNumText(line.baseLine.document);
            vv.baseDocTextView.setText(
                getString(R.string.lines_text_base_doc, baseDocNumText));
        } else {
            vv.baseDocTextView.setVisibility(View.GONE);
        }
    }

    protected void setLineDueDateText(LineViews vv, L line) {
        // The reference date comes from document if present, else from baseDoc. The row date is
        // the line's own date when there is a document, else the base line's date. If the header
        // due date and the line's due date are equal, nothing is shown in the row.
        Date baseDate = (document != null ? document : baseDoc) != null
            ? (document != null ? document : baseDoc).dueDate
            : null;
        Date date = document != null
            ? line.dueDate
            : line.baseLine != null
            ? line.baseLine.dueDate
            : null;
        if (date != null && !Objects.equals(baseDate, date)) {
            vv.dueDateTextView.setVisibility(View.VISIBLE);
            String dateStr = DF.format(date);
            vv.dueDateTextView.setText(
                getString(getDueDateStringRef(line), dateStr));
        }
        else {
            vv.dueDateTextView.setVisibility(View.GONE);
        }
    }

    protected void setLineAddressText(LineViews vv, L line) {
        // Same rule as the due date: the row address is shown only when it differs, by
        // Address.equals, from the header document's address, and it uses the short format.
        Address baseAddress = (document != null ? document : baseDoc) != null
            ? (document != null ? document : baseDoc).address
            : null;
        Address address = document != null
            ? line.address
            : line.baseLine != null
            ? line.baseLine.address
            : null;
        if (address != null && !Objects.equals(baseAddress, address)) {
            vv.addressTextView.setVisibility(View.VISIBLE);
            String addressStr = address.formatShort();
            vv.addressTextView.setText(
                getString(R.string.lines_text_address, addressStr));
        }
        else {
            vv.addressTextView.setVisibility(View.GONE);
        }
    }

    protected void setLineBatchOrSerialsText(LineViews vv, L line) {
        // Batches take precedence; a line reporting both batches and serials shows only the batch
        // info.
        if (line.useBatches()) {
            vv.batchOrSerialInfoTextView.setVisibility(View.VISIBLE);
            vv.batchOrSerialInfoTextView.setText(line.getBatchInfoString(this));
        }
        else if (line.useSerials()) {
            vv.batchOrSerialInfoTextView.setVisibility(View.VISIBLE);
            vv.batchOrSerialInfoTextView.setText(line.getSerialInfoString(this));
        }
        else {
            vv.batchOrSerialInfoTextView.setVisibility(View.GONE);
        }
    }

    protected void setLineLocationInfoText(LineViews vv, L line) {
        String locationInfoString = line.getLocationInfoString(this);
        // A null info string is the signal to hide the location view.
        if (locationInfoString == null) {
            vv.locationInfoTextView.setVisibility(View.GONE);
        }
        else {
            vv.locationInfoTextView.setVisibility(View.VISIBLE);
            vv.locationInfoTextView.setText(locationInfoString);
        }
    }

    protected void setLineCostCodeInfoText(LineViews vv, L line) {
        // Cost codes exist only under the ACRE profile; otherwise these views keep their layout
        // defaults.
        if (Profile.prof != Profile.ACRE) return;

        if (Str.nonempty(line.acreCostCodeDept)) {
            vv.acreCostCodeDeptTextView.setVisibility(View.VISIBLE);
            vv.acreCostCodeDeptTextView.setText(getString(
                R.string.lines_text_acre_cost_code_dept, line.acreCostCodeDept));
        }
        else {
            vv.acreCostCodeDeptTextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(line.acreCostCodeLoc)) {
            vv.acreCostCodeLocTextView.setVisibility(View.VISIBLE);
            vv.acreCostCodeLocTextView.setText(getString(
                R.string.lines_text_acre_cost_code_loc, line.acreCostCodeLoc));
        }
        else {
            vv.acreCostCodeLocTextView.setVisibility(View.GONE);
        }
    }

    protected void setLineFreeText(LineViews vv, L line) {
        if (!Options.opts.showLineFreeText) return;

        String freeText = line.freeText;
        // An empty free text on the line falls back to the base line's free text.
        if (Str.empty(freeText) && line.baseLine != null) {
            freeText = line.baseLine.freeText;
        }

        if (Str.empty(freeText)) {
            vv.freeTextView.setVisibility(View.GONE);
        } else {
            vv.freeTextView.setVisibility(View.VISIBLE);
            vv.freeTextView.setText(freeText);
        }
    }

    @Override protected void onItemClick(int position, View v, int id, L item) {
        super.onItemClick(position, v, id, item);
    }

    /**
     * Overridable quantity sources, in the unit of the line, base line, batch or location; the
     * final wrappers below add unit conversion on top of them.
     */
    protected double getLineQuantity(L line) {
        return line.getQuantity();
    }

    protected double getBaseLineOpenQuantity(Line<?> baseLine) {
        return baseLine.openQuantity;
    }

    protected double getBatchQuantity(Batch batch) {
        return batch.getAssignedQuantity();
    }

    protected double getLocationQuantity(Location location) {
        return location.assignedQuantity;
    }

    /**
     * Converts the overridable line quantity from line.unit into the requested unit.
     */
    protected final double getLineQuantity(L line, Unit unit) {
        //Converts from the line's unit to the given unit
        return Unit.convert(getLineQuantity(line), line.unit, unit);
    }

    /**
     * The stock unit gives line and base line a common unit for setLineBackground.
     */
    protected final double getLineStockQuantity(L line) {
        return getLineQuantity(line, line.item.unitStock);
    }

    /**
     * Same conversion for the base line's open quantity, from baseLine.unit into the requested
     * unit.
     */
    protected final double getBaseLineOpenQuantity(Line<?> baseLine, Unit unit) {
        //Converts from the base line's unit to the given unit
        return Unit.convert(getBaseLineOpenQuantity(baseLine), baseLine.unit, unit);
    }

    protected final double getBaseLineOpenStockQuantity(Line<?> baseLine) {
        return getBaseLineOpenQuantity(baseLine, baseLine.item.unitStock);
    }

    /**
     * Decides which batch or serial a label is for: none gives an alert, one prints directly and
     * several open a chooser. Serial labels always carry quantity 1. Lines without batches or
     * serials print with the whole line quantity and no batch, serial or location.
     */
    protected void printLabelForLine(Line<?> line) {
        if (line.useBatches()) {
            if (line.batches.isEmpty()) {
                Alert.show(this, R.string.add_lines_alert_print_no_batches);
            }
            else if (line.batches.size() == 1) {
                printLabelForLineAndBatch(line, line.batches.get(0));
            }
            else {
                new ListDialog<>(this, Batch::getBatchNumber).show(
                    R.string.lines_dialog_title_batches,
                    line.batches,
                    batch -> printLabelForLineAndBatch(line, batch));
            }
        }
        else if (line.useSerials()) {
            if (line.serials.size() == 0) {
                Alert.show(this, R.string.add_lines_alert_print_no_serials);
            }
            else if (line.serials.size() == 1) {
                Serial serial = line.serials.get(0);
                printLabel(document, line, null, serial, serial.location, 1);
            }
            else {
                new ListDialog<Serial>(this, serial -> serial.serialNumber).show(
                    R.string.lines_dialog_title_serials,
                    line.serials,
                    serial -> printLabel(document, line, null, serial, serial.location, 1));
            }
        }
        else {
            printLabel(document, line, null, null, null, line.getQuantity());
        }
    }

    /**
     * Batch labels narrow down to a location in the same way: with no locations the batch's
     * assigned quantity is used, one location prints with that location's quantity, and several
     * open a chooser.
     */
    private void printLabelForLineAndBatch(Line<?> line, Batch batch) {
        if (batch.locations.isEmpty()) {
            printLabel(document, line, batch, null, null, getBatchQuantity(batch));
        }
        else if (batch.locations.size() == 1) {
            Location location = batch.locations.get(0);
            printLabel(document, line, batch, null, location, getLocationQuantity(location));
        }
        else {
            new ListDialog<Location>(this, location -> location.code).show(
                R.string.lines_dialog_title_locations,
                batch.locations,
                location -> printLabel(document, line, batch, null, location, getLocationQuantity(location)));
        }
    }

    /**
     * The document parameter hides the field; the callers here always pass the field.
     */
    private void printLabel(Document document, Line<?> line, Batch batch, Serial serial, Location location, double quantity) {
        // Pack quantity comes from the item's purchase or sales pack size; a line that is neither
        // keeps 1.
        double pq = 1;
        if (line.isPurchase()) {
            pq = line.item.purchasePackQty;
        }
        else if (line.isSales()) {
            pq = line.item.salesPackQty;
        }
        // Label count: with quantity 25 and pack quantity 12, ceil(25/12) gives 3 labels. With a
        // pack quantity of 1 or less, one label is printed, except under ICE, where the quantity
        // is truncated, so 4.7 gives 4 labels.
        int n = 1;
        if (pq > 1) {
            n = (int) Math.ceil(quantity / pq);
        }
        else if (Profile.prof == Profile.ICE) {
            n = (int) quantity;
        }

        showProgressDialog();
        // Copied into a final local so the lambdas below can capture it.
        int finalN = n;
        // The printer is given dismissProgressDialog as a callback, pairing with
        // showProgressDialog above. The host is chosen first, then the label type, and only then
        // is print called, because each step runs inside the previous step's callback.
        LabelPrinter printer = new LabelPrinter(this, this::dismissProgressDialog);
        printer.chooseZplHost(zplHost ->
            printer.chooseLabel(labelType ->
                printer.print(
                    zplHost,
                    labelType,
                    finalN,
                    new LabelInput(document, line, line.item, batch, serial, location, quantity)
                )
            )
        );
    }
}
