/*
 * Lists work order documents and adapts the list to the active profile, which is COATING, GSVT or
 * the default. Fetched documents pass through handleDocuments, which may filter them by the
 * configured warehouse. For COATING it collapses them into group headers, and for GSVT it fills a
 * department spinner that drives filtering. In COATING the list is hidden after loading, and
 * scanning a document number opens the sub-document activity with the whole group attached under
 * WOR_DOCS. GSVT uses its own header, list header and item layouts with GsvtLineViews, while other
 * profiles use LineViews. Item barcode scans open a document directly when exactly one matches;
 * several matches put the code into the filter instead.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.wor.AbstractWorLine;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static de.cyletix.wms.models.settings.Options.opts;
import static de.cyletix.wms.models.settings.Profile.COATING;
import static de.cyletix.wms.models.settings.Profile.GSVT;
import static de.cyletix.wms.models.settings.Profile.prof;

public abstract class WorDocsActivity<D extends WorDoc,
        L extends AbstractWorLine<D>, S extends ListActivity.State<D>, V extends ViewsDeclarator>
        extends BaseDocsActivity<S, D, L, V> {

    /**
     * Intent key under which the list of secondary documents, or null, is passed to the
     * sub-document activity.
     */
    public final static String WOR_DOCS = "wor docs";
    private GsvtHeaderViews gsvtHeaderViews;
    /**
     * A day.month format without the year, used only for GSVT due dates.
     */
    private static final DateFormat GsvtDateFormat = new SimpleDateFormat("dd.MM", Locale.US);

    /* Coating specific. */
    private final HashMap<String, List<D>> worDocGroups = new HashMap<>();
    /**
     * Holds the first document seen for each coating group code, in order of first appearance;
     * worDocGroups maps each code to all of its members.
     */
    private final List<D> worDocGroupHeaders = new ArrayList<>();
    /**
     * Coating documents whose group code is null; they are shown and scanned individually.
     */
    private final List<D> worDocsWithoutGroup = new ArrayList<>();

    @Override protected int docNumTextViewStringRes() { return R.string.ipn_base_docs_text_doc_num; }
    @Override protected int docDateTextViewStringRes() { return R.string.ipn_base_docs_text_due_date;  }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        // gsvtHeaderViews is only created for GSVT, so the methods that read its spinner may only
        // run under that profile.
        if (prof == COATING) {
            views.filterLayout.setVisibility(View.GONE);
            views.listHeaderFrame.setVisibility(View.GONE);
        } else if (prof == GSVT) {
            views.filterLayout.setVisibility(View.GONE);
            (gsvtHeaderViews = new GsvtHeaderViews().init(views.headerFrame)).departmentSpinner.setOnItemSelectedListener(selectedItem -> refreshFilter());
        }
    }

    @Override
    protected void refreshFilter() {
        if (prof != GSVT)
            super.refreshFilter();
        else {
            // Position 0 is the "Alle" entry inserted in setGsvtDepartments, and filtering with
            // null shows every document.
            if (gsvtHeaderViews.departmentSpinner.getSelectedItemPosition() == 0)
                filterItems(null);
            else
                filterItems(gsvtHeaderViews.departmentSpinner.getSelectedItem());
        }
    }

    @Override
    protected boolean itemMatchesFilter(D item, String filter) {
        // Under GSVT an empty filter matches everything, otherwise the document's department must
        // equal the filter ignoring case. Other profiles also accept a match on the document's
        // item.
        return prof != GSVT ?
                super.itemMatchesFilter(item, filter) || item.item != null && item.item.matchesFilter(filter) :
                Str.empty(filter) || filter.equalsIgnoreCase(item.gsvtDepartment);
    }

    @Override
    protected void handleDocuments(List<D> docs) {
        String warehouseCode = opts.warehouseCode;

        // Warehouse filtering applies only when a warehouse code is set and the option is on;
        // otherwise every document is kept.
        if (Str.nonempty(warehouseCode) && opts.filterWorByWarehouse)
            docs = Fn.filter(docs, wor -> wor.warehouse.code.equals(warehouseCode));

        // Under COATING the list handed to the base class holds only ungrouped documents and group
        // headers, not every document.
        if (prof == COATING)
            docs = coatingWorDocs(docs);

        if (prof == GSVT)
            setGsvtDepartments(docs);

        super.handleDocuments(docs);
    }

    /**
     * For example, with A(g1), B(no group), C(g1) and D(g2), the groups become g1=[A,C] and
     * g2=[D], the headers become [A,D], and the result is [B,A,D]. The three collections are
     * cleared first, so each fetch replaces the previous grouping.
     */
    private List<D> coatingWorDocs(List<D> wors) {
        worDocGroups.clear();
        worDocGroupHeaders.clear();
        worDocsWithoutGroup.clear();

        for (D wor : wors) {
            if (wor.coatingGroupCode == null) {
                worDocsWithoutGroup.add(wor);
            } else {
                List<D> group = worDocGroups.get(wor.coatingGroupCode);
                if (group == null) {
                    group = new ArrayList<>();
                    worDocGroups.put(wor.coatingGroupCode, group);
                    worDocGroupHeaders.add(wor);
                }
                group.add(wor);
            }
        }

        // Each group is sorted by docId, but the header stays the first document seen, which need
        // not be the first after sorting.
        for (List<D> group : worDocGroups.values())
            Collections.sort(group, Fn.intComparator(wor -> wor.docId));

        List<D> headers = new ArrayList<>(worDocsWithoutGroup.size() + worDocGroupHeaders.size());
        headers.addAll(worDocsWithoutGroup);
        headers.addAll(worDocGroupHeaders);

        return headers;
    }

    private void setGsvtDepartments(List<D> wors) {
        String currentSelectedItem = gsvtHeaderViews.departmentSpinner.getSelectedItem();

        // The set removes duplicate departments, so their order in the spinner follows HashSet
        // iteration rather than the documents.
        HashSet<String> departmentSet = new HashSet<>(Fn.mapAndFilter(wors, wor -> wor.gsvtDepartment));

        List<String> departments = new ArrayList<>(departmentSet);

        // "Alle" is always at position 0, where refreshFilter treats it as no filter, and the
        // previous selection is passed along so it can be kept across reloads.
        departments.add(0, "Alle");
        gsvtHeaderViews.departmentSpinner.setItems(departments, currentSelectedItem);
    }

    @Override
    protected void endFetchProgressDisplay(Exception exc) {
        super.endFetchProgressDisplay(exc);
        // Under COATING the list stays hidden after every fetch, successful or not, and a scan
        // prompt is shown in its place.
        if (prof == COATING) {
            views.listLayout.setVisibility(View.GONE);
            views.noListItemsTextView.setVisibility(View.VISIBLE);
            views.noListItemsTextView.setText(R.string.wor_docs_text_coating_scan);
        }
    }

    @Override protected int headerLayout() { return prof != GSVT ? super.headerLayout() : R.layout.header_wor_docs_gsvt; }
    @Override protected int listHeaderLayout() { return prof != GSVT ? super.listHeaderLayout() : R.layout.list_header_wor_docs_gsvt; }
    @Override protected int listItemLayout() { return prof != GSVT ? R.layout.list_item_wor_doc : R.layout.list_item_wor_doc_gsvt; }

    public static class LineViews extends ViewsDeclarator {
        public TextView CheckWarehouseTextView;
        TextView productTextView;
        TextView docNumTextView;
        TextView quantityTextView;
        TextView dueDateTextView;
        TextView commentsTextView;
        TextView disassemblyTextView;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected V makeListItemViews() {
        // The cast is unchecked, so the subclass's V must match the class chosen for the active
        // profile, because prepareView casts it the same way.
        if (prof != GSVT)
            return (V) new LineViews();
        else
            return (V) new GsvtLineViews();
    }

    protected static class GsvtLineViews extends ViewsDeclarator {
        TextView codeTextView;
        TextView departmentTextView;
        TextView foreignNameTextView;
        TextView quantityTextView; //OpenQuantity
        TextView typeTextView;
        TextView dueDateTextView; //DueDate
        TextView property1TextView;
        TextView property2TextView;
        TextView property3TextView;
        TextView property4TextView;
        TextView commentsTextView;
    }

    @Override
    protected void prepareView(ListItemView<V, D> listItemView) {
        V views = listItemView.views;
        D item = listItemView.item;

        // No completed quantity gives a transparent background, partly done with open quantity
        // left gives yellow, and otherwise green. For example, quantity 10, completed 4 and open 6
        // gives yellow.
        if (item.completedQty == 0)
            listItemView.setBackgroundResource(R.color.transparent);
        else if (item.openQuantity > 0)
            listItemView.setBackgroundResource(R.color.yellow);
        else
            listItemView.setBackgroundResource(R.color.green);

        if (prof == GSVT) {
            prepareView((GsvtLineViews) views, item);
        } else {
            prepareView((LineViews) views, item);
        }
    }

    private void prepareView(GsvtLineViews viewsDeclarator, WorDoc doc) {
        // The item may be null, and then the item-based columns show empty text.
        Item i = doc.item;
        viewsDeclarator.codeTextView.setText(i != null ? i.code : "");
        viewsDeclarator.departmentTextView.setText(doc.gsvtDepartment);
        viewsDeclarator.foreignNameTextView.setText(i != null ? i.foreignName : "");
        // The shown quantity is the remaining amount, for example 10 minus 4 completed gives 6.
        viewsDeclarator.quantityTextView.setText(NF.format(doc.quantity - doc.completedQty));
        viewsDeclarator.typeTextView.setText(i != null ? i.gsvtType : "");
        viewsDeclarator.dueDateTextView.setText(GsvtDateFormat.format(doc.dueDate));
        // Each boolean item property is shown as "x" when true and as blank when false.
        viewsDeclarator.property1TextView.setText(i != null && i.property1 ? "x" : "");
        viewsDeclarator.property2TextView.setText(i != null && i.property2 ? "x" : "");
        viewsDeclarator.property3TextView.setText(i != null && i.property3 ? "x" : "");
        viewsDeclarator.property4TextView.setText(i != null && i.property4 ? "x" : "");

        if (Str.nonempty(doc.comments)) {
            viewsDeclarator.commentsTextView.setVisibility(View.VISIBLE);
            viewsDeclarator.commentsTextView.setText(doc.comments);
        } else
            viewsDeclarator.commentsTextView.setVisibility(View.GONE);
    }

    protected void prepareView(LineViews viewsDeclarator, D doc) {
        viewsDeclarator.docNumTextView.setText(doc.docNum);
        viewsDeclarator.dueDateTextView.setText(DF.format(doc.dueDate));

        // The disassembly marker appears only for documents of type Disassembly.
        if (doc.type == WorDoc.Type.Disassembly)
            viewsDeclarator.disassemblyTextView.setVisibility(View.VISIBLE);
        else
            viewsDeclarator.disassemblyTextView.setVisibility(View.GONE);

        viewsDeclarator.productTextView.setText(doc.item != null ? getString(R.string.wor_docs_text_product, doc.item.code, doc.item.displayName()) : "");
        // Progress combines the completed quantity, the total and the item's stock unit, and the
        // unit is null when the document has no item.
        viewsDeclarator.quantityTextView.setText(getString(R.string.wor_docs_text_progress, NF.format(doc.completedQty, doc.quantity, doc.item != null ? doc.item.unitNameStock : null)));

        if (Str.nonempty(doc.comments)) {
            viewsDeclarator.commentsTextView.setVisibility(View.VISIBLE);
            viewsDeclarator.commentsTextView.setText(doc.comments);
        } else
            viewsDeclarator.commentsTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onItemClick(int position, View v, int id, D item) {
        if (prof != COATING)
            super.onItemClick(position, v, id, item);
        else {
            // Ungrouped documents have a null group code, and no null key is ever stored, so they
            // open with null secondary documents.
            List<D> group = worDocGroups.get(item.coatingGroupCode);
            startSubDocActivity(item, group);
        }
    }

    private static class GsvtHeaderViews extends ViewsDeclarator {
        Spinner<String> departmentSpinner;
    }

    @Override
    protected Alert.Options getItemOptions(int pos, View view, int id, D doc) {
        Alert.Options menuItemOptions = super.getItemOptions(pos, view, id, doc);

        // The close option is only offered when ipnCannotCloseWorDoc is off. After confirmation
        // the progress dialog is dismissed on both success and failure.
        if (!opts.ipnCannotCloseWorDoc)
            menuItemOptions.add(R.string.wor_docs_opt_close, () ->
                    Alert.prompt(this, R.string.wor_docs_prompt_close, () -> {
                        showProgressDialog();
                        B1IO.out().closeWorDoc(doc, this::dismissProgressDialog, this::dismissProgressDialog);
                    }));

        return menuItemOptions;
    }

    @Override
    public void handleRawTextBarcode(String raw) {
        if (prof != COATING)
            super.handleRawTextBarcode(raw);
        else
            handleCoatingBarcode(raw);
    }

    private void handleCoatingBarcode(String code) {
        // While no coating doc is loaded, grouped or ungrouped, every scan gets the wait alert.
        if (worDocGroups.isEmpty() && worDocsWithoutGroup.isEmpty()) {
            Alert.show(this, R.string.wor_docs_alert_coating_wait_for_load);
            return;
        }

        // A scan matches a document number inside any group. The whole group then opens, starting
        // with its first member after the docId sort, whichever member was scanned.
        List<D> group = Fn.find(worDocGroups.values(), docs -> Fn.exists(docs, doc -> doc.docNum.equals(code)));

        if (group != null)
            startSubDocActivity(group.get(0), group);
        else {
            D docWithoutGroup = Fn.find(worDocsWithoutGroup, doc -> doc.docNum.equals(code));

            if (docWithoutGroup != null)
                startSubDocActivity(docWithoutGroup, null);
            else
                Alert.show(this, R.string.wor_docs_alert_coating_group_not_found);
        }
    }

    @Override
    protected boolean docMatchesBarcode(D doc, String barcodeCode) {
        // A document also matches a barcode that belongs to its item.
        return super.docMatchesBarcode(doc, barcodeCode) ||
                doc.item != null && doc.item.matchesBarcode(barcodeCode);
    }

    @Override
    protected void handleItemBarcode(String code) {
        // No matching document defers to the base handling, exactly one opens directly, and
        // several narrow the list by putting the code into the filter field.
        List<D> items = Fn.filter(getItems(), item -> item.item != null && item.item.matchesBarcode(code));

        if (items.isEmpty())
            super.handleItemBarcode(code);
        else
            if (items.size() == 1)
                startSubDocActivity(items.get(0));
            else
                views.filterEditText.setText(code);
    }

    @Override
    protected void handleItemBarcodes(String code, List<Barcode> barcodes) {
        List<D> items = new ArrayList<>();

        // A doc matched by several barcodes is added only once, so it still counts as one match.
        for (Barcode ean : barcodes) {
            for (D item : getItems()) {
                // A document is matched when its item equals the item of any barcode returned for
                // the scan.
                if (ean.item.equals(item.item) && !items.contains(item))
                    items.add(item);
            }
        }

        if (items.isEmpty())
            super.handleItemBarcodes(code, barcodes);
        else {
            if (items.size() == 1)
                startSubDocActivity(items.get(0));
            else
                views.filterEditText.setText(code);
        }
    }

    /**
     * Packs the chosen document under "base doc" and the optional group under WOR_DOCS, so the
     * sub-document activity receives both.
     */
    protected void startSubDocActivity(D doc, List<D> secondaryDocs) {
        Intent intent = new IntentEncoder(this, getSubDocActivityClass())
                .put("base doc", doc)
                .put(WOR_DOCS, secondaryDocs)
                .finish();

        startActivity(intent);
    }

    /**
     * Each sub-document activity works on exactly one base document, and a base document is always
     * required.
     */
    @Override protected boolean supportsMultiBaseDoc() { return false; }
    @Override protected boolean supportsNoBaseDoc() { return false; }
}
