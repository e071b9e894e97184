/*
 * Lists order and picking-list lines in three tabs and lets the user book target documents from
 * picked lists. Selecting a tab sets state.displayState and calls loadOrders, which fetches lines
 * asynchronously for that tab. handleLines then stores the full result in fetchedLines, rebuilds
 * the per-document customer, due-date and address maps and fills the list, and prepareView renders
 * each row from those maps. In the picked tab, rows can be multi-selected in an action mode,
 * limited to one TargetDocType. The selected lines are then booked either automatically, creating
 * documents one after another through B1IO.out(), or manually by opening the matching lines
 * activity.
 */
package de.cyletix.wms.ui.pkl;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.pkl.PklOverviewLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.dln.DlnLinesActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.ipe.IpeLinesActivity;
import de.cyletix.wms.ui.rdr.RdrLinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.ui.wor.WorLinesActivity;
import de.cyletix.wms.ui.wtr.WtrLinesActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class PklOverviewActivity extends ListActivity<PklOverviewActivity.State, PklOverviewLine, PklOverviewActivity.LineViews> {

    /**
     * Holds picking-list lines stored on the device. A picking list with stored lines gets a
     * marker dot in its header, is offered a reset, and blocks booking in bookTargetDocsForLines.
     */
    private ExternalStorage storage;
    /**
     * The three tabs are taken by index 0, 1 and 2 from the header layout and compared by identity
     * in TabSelectedListener.
     */
    private TabLayout.Tab unreleasedDocsTab;
    private TabLayout.Tab releasedDocsTab;
    private TabLayout.Tab pickedDocsTab;
    /**
     * The handle of the latest fetch. loadOrders calls tryCancel on it before starting another, so
     * a fetch for the previous tab is asked to stop.
     */
    private AsyncHandle<?> asyncHandle;
    /**
     * The complete result of the latest fetch, including lines that are not shown as rows when
     * only one row per document is listed. getPklLinesForTargetDocBooking reads it to expand a
     * selected document into all its lines.
     */
    private List<PklOverviewLine> fetchedLines;

    // These refer to data for document headers
    private final HashMap<Document, List<BusinessPartner>> customers = new HashMap<>();
    /**
     * All three maps are keyed by the picking list, or by the base document for unreleased lines,
     * whose docIds may be equal across types. Each list holds distinct non-null values gathered
     * from all lines of that document.
     */
    private final HashMap<Document, List<Date>> dueDates = new HashMap<>();
    /**
     * handleLines clears and refills these maps before it adds items. prepareView throws
     * IllegalStateException for a row whose document has no entry, so the maps must be filled
     * before any row is drawn.
     */
    private final HashMap<Document, List<Address>> addresses = new HashMap<>();

    /**
     * Returns the State subclass that carries displayState for the ListActivity base class.
     */
    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        // The tab listener is attached before any tab is selected, so the selection made in
        // onResume already reaches onTabSelected or onTabReselected and starts a load.
        final HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
        headerViews.pklOverviewTabLayout.addOnTabSelectedListener(new TabSelectedListener());
        unreleasedDocsTab = headerViews.pklOverviewTabLayout.getTabAt(0);
        releasedDocsTab = headerViews.pklOverviewTabLayout.getTabAt(1);
        pickedDocsTab = headerViews.pklOverviewTabLayout.getTabAt(2);
        storage = ExternalStorage.get();

        // Rows start without selection; only the picked tab switches to multiple-modal choice.
        views.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The title stays empty until the first row is checked, at which point
        // onItemCheckedStateChanged sets it from the row's target type.
        actionMode.setTitle("");
        getMenuInflater().inflate(R.menu.actions_pkl_overview, menu);
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        if (!checked) return;

        final PklOverviewLine clickedItem = getVisibleItem(position);
        final TargetDocType thisTargetType = TargetDocType.ofLine(clickedItem);
        final List<PklOverviewLine> checkedItems = new ArrayList<>(getCheckedItems());
        // The clicked row is removed so that the type check below compares it with a row checked
        // earlier, not with itself.
        checkedItems.remove(clickedItem);

        if (checkedItems.isEmpty()) {
            switch (thisTargetType) {
                case DLN: actionMode.setTitle(R.string.pkl_overview_action_title_dln); break;
                case WTR: actionMode.setTitle(R.string.pkl_overview_action_title_wtr); break;
                // IPE rows use the title string with the wor suffix.
                case IPE: actionMode.setTitle(R.string.pkl_overview_action_title_wor); break;
            }
        } else if (thisTargetType != TargetDocType.ofLine(checkedItems.get(0))) {
            // This uncheck fires the callback again with checked false, which returns at the first
            // line.
            views.listView.setItemChecked(position, false);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        onActionItemClicked(menuItem);
        return true;
    }

    @Override
    protected void onFirstCreate(IntentDecoder intentDecoder) {
        // Two seconds after the first start, the picking lists are fetched and handed to
        // storage.purgeObsoletePklData. No error handler is passed.
        super.onFirstCreate(intentDecoder);

        Async.runOnMainLoop(2000L,
                () -> B1IO.in().getPklDocs(storage::purgeObsoletePklData, null));

        // On a first start the released tab is shown. onResume selects it, which starts the first
        // load.
        state.displayState = State.DisplayState.RELEASED;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_pkl_overview;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reselects the tab stored in state. Selecting a tab that is already selected goes to
        // onTabReselected, which also reloads.
        switch (state.displayState) {
            case UNRELEASED: unreleasedDocsTab.select(); break;
            case RELEASED: releasedDocsTab.select(); break;
            case PICKED: pickedDocsTab.select(); break;
        }
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_pkl_overview;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, PklOverviewLine> val) {
        final int position = val.position;
        final LineViews views = val.views;
        final PklOverviewLine line = val.item;

        final boolean showLinesInOverview = Options.opts.pklLinesInOverview;

        final Line<?> baseLine = line.getBaseLine();
        final PklDoc pklDoc = line.isPkl ? line.getPklLine().document : null;
        final Document baseDoc = baseLine.document;
        // The key into the header maps is the picking list for released and picked rows, and the
        // base document for unreleased rows, matching the key used in handleLines.
        final Document linearDoc = line.isPkl ? pklDoc : baseDoc;
        final List<BusinessPartner> customers = this.customers.get(linearDoc);
        final List<Date> dueDates = this.dueDates.get(linearDoc);
        final List<Address> addresses = this.addresses.get(linearDoc);

        if (customers == null || dueDates == null || addresses == null) {
            throw new IllegalStateException();
        }

        // Figure out whether to display the document header
        if (!showLinesInOverview || position == 0) {    // Always header for first item
            views.docHeaderLayout.setVisibility(View.VISIBLE);
        } else {
            final PklOverviewLine prevLine = getVisibleItem(position - 1);
            if (line.isPkl) {
                // Picking lists are compared by docId. Base documents are compared with equals,
                // since their docIds may repeat across types.
                if (((PklDoc) prevLine.getPklLine().document).docId != pklDoc.docId) {
                    views.docHeaderLayout.setVisibility(View.VISIBLE);
                } else {
                    views.docHeaderLayout.setVisibility(View.GONE);
                }
            } else {
                if (!prevLine.getBaseLine().document.equals(baseDoc)) {
                    views.docHeaderLayout.setVisibility(View.VISIBLE);
                } else {
                    views.docHeaderLayout.setVisibility(View.GONE);
                }
            }
        }

        if (views.docHeaderLayout.getVisibility() == View.VISIBLE) {
            // A header is clickable only in the picked tab with lines shown, where it toggles all
            // rows of its picking list. Clearing the listener does not clear the clickable flag in
            // Android, so the flag is reset as well; this keeps a reused row's header from
            // catching taps.
            if (showLinesInOverview && state.displayState == State.DisplayState.PICKED) {
                views.docHeaderLayout.setOnClickListener(view -> onClickDocHeader(position, pklDoc));
            } else {
                views.docHeaderLayout.setOnClickListener(null);
                views.docHeaderLayout.setClickable(false);
            }
            prepareDocHeaderViews(views, line, pklDoc, baseDoc, customers, dueDates, addresses);
        }

        if (showLinesInOverview) {
            prepareLineViews(views, line, baseLine, customers, dueDates, addresses);
        } else {
            // When rows stand for whole documents, only the header is visible, and it is coloured
            // by picking-list status.
            views.lineLayout.setVisibility(View.GONE);
            setDocLineColor(views, pklDoc);
        }
        if (Options.opts.pklWarehouseStock) {
            checkWarehouse(views, pklDoc);
        }
    }

    /**
     * Shows a warning on the row when, for any line of the picking list, the stock available in
     * that line's warehouse is below its open quantity. For example, open 10 with 4 available
     * shows the warning. The view is hidden and tagged first. Each call fetches the full lines and
     * then the stock for each line's item, so the answers arrive after the row may already have
     * been reused.
     */
    private void checkWarehouse(LineViews views, PklDoc pklDoc) {
        views.CheckWarehouseTextView.setVisibility(View.GONE);
        views.CheckWarehouseTextView.setTag(pklDoc);
        // Lines of base documents have no picking list to check
        if (pklDoc == null) return;
        B1IO.in().getFullPklLines(pklDoc.docId, lines -> {
            for (PklLine line : lines) {
                B1IO.in().getWarehouseStock(line.item.code, stocks -> {
                    for(WarehouseStock stock : stocks) {
                        // The tag check drops answers that arrive after this reused view was
                        // rebound to another picking list; the tag is compared by identity.
                        if (views.CheckWarehouseTextView.getTag() == pklDoc
                                && Objects.equals(stock.warehouse.code, line.warehouse.code) && stock.available < line.openQuantity) {
                            views.CheckWarehouseTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }, this::endFetchProgressDisplay);
            }
        }, this::endFetchProgressDisplay);
    }

    /**
     * Sets every row of the clicked header's picking list to the opposite of the clicked row's
     * checked state. For example, if rows 3 to 5 belong to list 12 and row 3 is unchecked, all
     * three become checked. Each setItemChecked goes through onItemCheckedStateChanged, so rows of
     * another target type are unchecked again there.
     */
    private void onClickDocHeader(int position, PklDoc doc) {
        final boolean currentlyChecked = views.listView.isItemChecked(position);
        // Indexes into the visible items are used directly as list-view positions.
        final List<PklLine> originalPklLines = Fn.map(getVisibleItems(), PklOverviewLine::getPklLine);
        for (int i = 0; i < originalPklLines.size(); i++) {
            if (originalPklLines.get(i).document.docId == doc.docId) {
                views.listView.setItemChecked(i, !currentlyChecked);
            }
        }
    }

    private void prepareDocHeaderViews(LineViews views, PklOverviewLine line,
                                       PklDoc pklDoc,
                                       Document baseDoc,
                                       List<BusinessPartner> customers,
                                       List<Date> dueDates,
                                       List<Address> addresses) {

        final SpannableStringBuilder docNumBuilder = new SpannableStringBuilder();
        // The dot marks a picking list with lines stored on the device, which is the same test
        // that enables reset and blocks booking.
        if (pklDoc != null && storage.hasPklLines(pklDoc))
            docNumBuilder.append("●  ", new ForegroundColorSpan(resColor(R.color.accent)), 0);
        // The number text is picked by document kind: picking list, then InvDoc, then WorDoc. Any
        // other base document gets the rdr text.
        if (line.isPkl) {
            docNumBuilder.append(getString(R.string.pkl_overview_text_pkl_doc_num_pkl, pklDoc.docNum));
        } else if (baseDoc instanceof InvDoc) {
            docNumBuilder.append(getString(R.string.pkl_overview_text_pkl_doc_num_inv, baseDoc.docNum));
        } else if (baseDoc instanceof WorDoc) {
            docNumBuilder.append(getString(R.string.pkl_overview_text_pkl_doc_num_pro, baseDoc.docNum));
        } else {
            docNumBuilder.append(getString(R.string.pkl_overview_text_pkl_doc_num_rdr, baseDoc.docNum));
        }
        views.docNumTextView.setText(docNumBuilder);

        // With exactly one customer, the header shows its code and name. Under the CARBON profile,
        // it shows the first address name instead when an address exists. With none or several
        // customers, an italic placeholder is shown, and with several, each line names its own
        // customer in prepareLineViews.
        if (customers.size() == 1) {
            if (Profile.prof == Profile.CARBON && !addresses.isEmpty()) {
                views.docCustomerTextView.setText(addresses.get(0).name);
            } else {
                final BusinessPartner customer = customers.get(0);
                views.docCustomerTextView.setText(getString(R.string.pkl_overview_text_customer,
                        customer.code, customer.name));
            }
        } else {
            final int textId = customers.isEmpty() ? R.string.docs_text_no_business_partner
                    : R.string.pkl_overview_text_multiple_customers;
            final SpannableString spannableStr = new SpannableString(getString(textId));
            spannableStr.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableStr.length(), 0);
            views.docCustomerTextView.setText(spannableStr);
        }

        // A single due date belongs in the header. With several, the header hides it and each line
        // shows its own date.
        if (dueDates.size() == 1) {
            views.docDueDateTextView.setVisibility(View.VISIBLE);
            views.docDueDateTextView.setText(DF.format(dueDates.get(0)));
        } else {
            views.docDueDateTextView.setVisibility(View.GONE);
        }

        // With one address the header shows its city, except under the CARBON profile, which
        // already shows the address name as the customer text.
        if (addresses.size() == 1) {
            if (Profile.prof == Profile.CARBON) {
                views.docAddressTextView.setVisibility(View.GONE);
            } else {
                views.docAddressTextView.setVisibility(View.VISIBLE);
                views.docAddressTextView.setText(addresses.get(0).city);
            }
        } else {
            views.docAddressTextView.setVisibility(View.GONE);
        }

        if (pklDoc != null && !Str.empty(pklDoc.picker)) {
            views.pickerTextView.setVisibility(View.VISIBLE);
            views.pickerTextView.setText(getString(R.string.pkl_overview_text_pkl_doc_picker, pklDoc.picker));
        } else {
            views.pickerTextView.setVisibility(View.GONE);
        }

        // Under the CHEESE profile, order headers show the delivery date, with a fixed placeholder
        // text when it is null.
        if (Profile.prof == Profile.CHEESE && baseDoc instanceof RdrDoc) {
            final RdrDoc rdrDoc = (RdrDoc) baseDoc;
            views.cheeseDeliveryDateTextView.setVisibility(View.VISIBLE);
            final Date deliveryDate = rdrDoc.cheeseDeliveryDate;
            final String dateStr = deliveryDate == null
                    ? "(nicht angegeben)"
                    : DF.format(deliveryDate);
            views.cheeseDeliveryDateTextView.setText("Speditionsdatum: " + dateStr);
        } else {
            views.cheeseDeliveryDateTextView.setVisibility(View.GONE);
        }

        // Comments come from the picking list for released and picked rows, and from the base
        // document for unreleased ones.
        final String comments = line.isPkl ? pklDoc.comments : baseDoc.comments;
        if (Str.empty(comments)) {
            views.commentsTextView.setVisibility(View.GONE);
        } else {
            views.commentsTextView.setVisibility(View.VISIBLE);
            views.commentsTextView.setText(comments);
        }

        if (baseDoc instanceof RdrDoc && ((RdrDoc) baseDoc).isPrimeOrder) {
            views.primeOrderTextView.setVisibility(View.VISIBLE);
        } else {
            views.primeOrderTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the line part of a row. Which quantity is shown depends on the tab. -1 in
     * originalQuantity means there is no second value. For example, a released line with 3 picked
     * of 5 open is formatted from both values, while a picked line shows only its picked quantity.
     */
    private void prepareLineViews(LineViews views,
                                  PklOverviewLine line, Line<?> baseLine,
                                  List<BusinessPartner> customers,
                                  List<Date> dueDates,
                                  List<Address> addresses) {
        views.itemCodeTextView.setText(baseLine.item.code);
        views.itemNameTextView.setText(baseLine.itemName);

        final String uomName = baseLine.getUnitName();
        final double quantity;
        final double originalQuantity;
        switch (state.displayState) {
            case UNRELEASED:
                quantity = baseLine.unreleasedQuantity;
                originalQuantity = -1;
                break;
            case RELEASED:
                quantity = line.getPklLine().systemPickedQuantity;
                originalQuantity = line.getPklLine().openQuantity;
                break;
            case PICKED:
                quantity = line.getPklLine().systemPickedQuantity;
                originalQuantity = -1;
                break;
            default:
                throw new IllegalStateException("state.displayState invalid");
        }

        if (originalQuantity != -1) {
            views.quantityTextView.setText(NF.format(quantity, originalQuantity, uomName));
        } else {
            views.quantityTextView.setText(NF.format(quantity, uomName));
        }

        if (Str.empty(baseLine.item.barcode)) {
            views.barcodeTextView.setVisibility(View.GONE);
        } else {
            views.barcodeTextView.setVisibility(View.VISIBLE);
            views.barcodeTextView.setText(getString(R.string.pkl_overview_text_barcode, baseLine.item.barcode));
        }

        // The per-line customer, due date and city appear only when the document has several
        // distinct values, complementing the header, which shows them only when there is exactly
        // one.
        if (customers.size() > 1 && baseLine.document.businessPartner != null) {
            views.customerTextView.setVisibility(View.VISIBLE);
            views.customerTextView.setText(baseLine.document.businessPartner.name);
        } else {
            views.customerTextView.setVisibility(View.GONE);
        }

        if (dueDates.size() > 1) {
            views.dueDateTextView.setVisibility(View.VISIBLE);
            views.dueDateTextView.setText(DF.format(baseLine.dueDate));
        } else {
            views.dueDateTextView.setVisibility(View.GONE);
        }

        if (addresses.size() > 1) {
            views.addressTextView.setVisibility(View.VISIBLE);
            views.addressTextView.setText(baseLine.address.city);
        } else {
            views.addressTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the header by picking-list status: Blank transparent, Started yellow, Finished
     * green. Unreleased rows, with no picking list, stay transparent.
     */
    private void setDocLineColor(LineViews views, PklDoc pklDoc) {
        // Line coloring should only show when there are no active selections
        if (this.views.listView.getCheckedItemCount() > 0) {
            views.docHeaderLayout.setBackgroundResource(R.color.transparent);
        } else if (pklDoc != null) {
            switch (pklDoc.status) {
                case Blank:
                    views.docHeaderLayout.setBackgroundResource(R.color.transparent);
                    break;
                case Started:
                    views.docHeaderLayout.setBackgroundResource(R.color.yellow);
                    break;
                case Finished:
                    views.docHeaderLayout.setBackgroundResource(R.color.green);
                    break;
            }
        } else {
            views.docHeaderLayout.setBackgroundResource(R.color.transparent);
        }
    }

    @Override
    protected boolean itemMatchesFilter(PklOverviewLine line, String filterText) {
        final Line<?> baseLine = line.getBaseLine();
        final Document baseDoc = baseLine.document;

        final Filterable[] filterables = {
                baseLine,
                baseDoc,
                line.isPkl ? (PklDoc) line.getPklLine().document : null,
                baseLine.address,
                baseDoc.businessPartner};
        for (Filterable filterable : filterables) {
            if (filterable != null && filterable.matchesFilter(filterText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the rows with a new fetch result and rebuilds the header maps. Each map list
     * gathers distinct non-null values with equals. When rows stand for whole documents, only the
     * first line of each document becomes a row. For example, lines A1, A2 and B1 give rows A1 and
     * B1, while A's lists still gather values from both A1 and A2.
     */
    private void handleLines(List<PklOverviewLine> lines) {
        fetchedLines = lines;
        endFetchProgressDisplay();

        clearItems();
        customers.clear();
        dueDates.clear();
        addresses.clear();
        List<PklOverviewLine> items = new ArrayList<>(lines.size());
        for (PklOverviewLine line : lines) {
            final Line<?> baseLine = line.getBaseLine();
            final Document linearDoc = line.isPkl ? line.getPklLine().document : line.getBaseLine().document;
            // The entry for this document is created further down in the same pass, so the check
            // is null only for the first line of each document.
            if (customers.get(linearDoc) == null || Options.opts.pklLinesInOverview) {
                items.add(line);
            }

            List<BusinessPartner> currentCustomers = customers.get(linearDoc);
            if (currentCustomers == null) {
                currentCustomers = new ArrayList<>();
                customers.put(linearDoc, currentCustomers);
            }
            if (baseLine.document.businessPartner != null
                    && !currentCustomers.contains(baseLine.document.businessPartner)) {
                currentCustomers.add(baseLine.document.businessPartner);
            }

            List<Date> currentDates = dueDates.get(linearDoc);
            if (currentDates == null) {
                currentDates = new ArrayList<>();
                dueDates.put(linearDoc, currentDates);
            }
            if (baseLine.dueDate != null
                    && !currentDates.contains(baseLine.dueDate)) {
                currentDates.add(baseLine.dueDate);
            }

            List<Address> currentAddresses = addresses.get(linearDoc);
            if (currentAddresses == null) {
                currentAddresses = new ArrayList<>();
                addresses.put(linearDoc, currentAddresses);
            }
            if (baseLine.address != null
                    && !currentAddresses.contains(baseLine.address)) {
                currentAddresses.add(baseLine.address);
            }
        }
        // Rows are added only after all maps are complete, so prepareView finds an entry for every
        // row.
        addItems(items);
    }

    @Override
    protected void onItemClick(int position, View view, int id, PklOverviewLine item) {
        Line<?> baseLine = item.getBaseLine();
        switch (state.displayState) {
            case UNRELEASED:
                if (baseLine instanceof RdrLine) {
                    startRdrLinesActivity((RdrDoc) baseLine.document);
                } else {
                    startWorLinesActivity((WorDoc) baseLine.document);
                }
                break;
            case RELEASED:
                if (Options.opts.pklBaseDocOrder) {
                    startPklLinesFilterActivity(item.getPklLine().document);
                } else {
                    startPklLinesActivity(item.getPklLine().document);
                }
                break;
            case PICKED:
                showFinishedPklDocOptions(item);
                break;
        }
    }

    /**
     * Offers editing every time. Reset is offered only when lines are stored on the device;
     * otherwise booking is offered, but only when the list has lines to book. The two are
     * exclusive, which matches the stored-lines check in bookTargetDocsForLines.
     */
    private void showFinishedPklDocOptions(PklOverviewLine item) {
        final PklDoc pklDoc = item.getPklLine().document;
        final Alert.Options options = Alert.options(this, R.string.pkl_overview_dialog_title_line_options);
        options.add(R.string.pkl_overview_dialog_opt_edit, () -> startPklLinesActivity(pklDoc));

        if (storage.hasPklLines(pklDoc)) {
            options.add(R.string.pkl_overview_dialog_opt_reset, () -> showPklResetPrompt(pklDoc));
        } else {
            // The lines come from fetchedLines, so a document shown as a single row still yields
            // all its lines. For lists built on WorLine, only the manual-issue lines remain.
            final List<PklLine> pklLines = getPklLinesForTargetDocBooking(pklDoc);
            if (!pklLines.isEmpty()) {
                final TargetDocType dataType = TargetDocType.ofLine(item);
                final int titleId;
                switch (dataType) {
                    case DLN: titleId = R.string.pkl_overview_dialog_opt_dln; break;
                    case WTR: titleId = R.string.pkl_overview_dialog_opt_wtr; break;
                    case IPE: titleId = R.string.pkl_overview_dialog_opt_ipe; break;
                    default:
                        throw new RuntimeException("Unhandled target doc type: " + dataType);
                }

                // Booking from this menu is always manual, opening the target lines activity.
                options.add(titleId, () -> bookTargetDocsForLines(pklLines, false));
            }
        }
        options.finish();
    }

    private void startRdrLinesActivity(RdrDoc rdrDoc) {
        final IntentEncoder intent = new IntentEncoder(this, RdrLinesActivity.class)
                .put("document", rdrDoc);
        final Intent startIntent = intent.finish();
        startActivity(startIntent);
    }

    private void startWorLinesActivity(WorDoc doc) {
        startActivity(new IntentEncoder(this, WorLinesActivity.class)
                .put("base doc", doc)
                .finish());
    }

    @Override
    protected void onItemLongClick(int position, View view, int id, PklOverviewLine item) {
        // Only released rows react to a long press. Reset is added when lines are stored on the
        // device, and under the CHEESE profile order rows can also get a new delivery date.
        if (state.displayState == State.DisplayState.RELEASED) {
            final PklDoc pklDoc = item.getPklLine().document;
            final Line<?> baseLine = item.getBaseLine();
            final Alert.Options options = Alert.options(this, R.string.pkl_overview_dialog_title_line_options);
            if (storage.hasPklLines(pklDoc)) {
                options.add(R.string.pkl_overview_dialog_opt_reset, () -> showPklResetPrompt(pklDoc));
            }
            if (Profile.prof == Profile.CHEESE
                    && baseLine instanceof RdrLine) {
                final RdrDoc rdrDoc = (RdrDoc) baseLine.document;
                options.add(R.string.pkl_overview_dialog_opt_update_delivery, () -> showCheeseDeliveryDatePrompt(rdrDoc));
            }
            options.finish();
        }
    }

    /**
     * After confirmation, the stored lines are deleted and the list is refreshed, so the marker
     * dot and the offered options change.
     */
    private void showPklResetPrompt(PklDoc pklDoc) {
        Alert.prompt(this, R.string.pkl_overview_prompt_msg_reset_confirm, () -> {
            storage.deletePklLines(pklDoc);
            refreshList();
        });
    }

    /**
     * Reads a date as text. An unparsable input shows an error and sends nothing. The local field
     * is set only after the server update succeeds, and the refresh then redraws the header with
     * the new date.
     */
    private void showCheeseDeliveryDatePrompt(RdrDoc rdrDoc) {
        final String title = "Speditionsdatum ändern";
        new TextInputDialog().show(this, title, dateStr -> {
            final Date date = DF.parse(dateStr);
            if (date == null) {
                Alert.show(this, "Ungültiges Datum");
            } else {
                showProgressDialog();
                B1IO.out().updateCheeseRdrDeliveryDate(rdrDoc.docId, date,
                        () -> {
                            dismissProgressDialog();
                            rdrDoc.cheeseDeliveryDate = date;
                            refreshList();
                        },
                        this::dismissProgressDialog);
            }
        });
    }

    /**
     * Auto booking asks for confirmation with a text matching the target type first. Manual
     * booking starts at once. The first checked row decides the type, which is valid for all
     * checked rows because onItemCheckedStateChanged keeps them to one type.
     */
    private void onActionItemClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_auto) {
            final TargetDocType docType = TargetDocType.ofLine(getCheckedItems().get(0));
            final int promptTextId;
            switch (docType) {
                case DLN: promptTextId = R.string.pkl_overview_prompt_auto_dln; break;
                case WTR: promptTextId = R.string.pkl_overview_prompt_auto_wtr; break;
                case IPE: promptTextId = R.string.pkl_overview_prompt_auto_ipe; break;
                default:
                    throw new RuntimeException("Unhandled target doc type: " + docType);
            }
            Alert.prompt(this, promptTextId, () -> bookTargetDocsForSelections(true));
        } else if (menuItem.getItemId() == R.id.action_manual) {
            bookTargetDocsForSelections(false);
        }
    }

    private void startPklLinesActivity(PklDoc target) {
        final IntentEncoder intent = new IntentEncoder(this, PklLinesActivity.class)
                .put("picking list", target);
        final Intent startIntent = intent.finish();
        startActivity(startIntent);
    }

    private void startPklLinesFilterActivity(PklDoc target) {
        final IntentEncoder intent = new IntentEncoder(this, PklLinesFilterActivity.class)
                .put("picking list", target);
        final Intent startIntent = intent.finish();
        startActivity(startIntent);
    }

    /**
     * With lines shown, each checked row is one picking-list line. Otherwise each checked row
     * stands for its whole picking list and is expanded through getPklLinesForTargetDocBooking.
     */
    private void bookTargetDocsForSelections(boolean auto) {
        final List<PklLine> selectedPklLines = new ArrayList<>();

        if (Options.opts.pklLinesInOverview) {
            selectedPklLines.addAll(Fn.map(getCheckedItems(), PklOverviewLine::getPklLine));
        } else {
            for (PklOverviewLine item : getCheckedItems()) {
                selectedPklLines.addAll(getPklLinesForTargetDocBooking(item.getPklLine().document));
            }
        }

        bookTargetDocsForLines(selectedPklLines, auto);
    }

    /**
     * Collects the fetched lines of one picking list by equals. When the first line's base is a
     * WorLine, only manual-issue lines are kept. For example, a list of four WorLines with one
     * manual issue yields one line.
     */
    private List<PklLine> getPklLinesForTargetDocBooking(PklDoc pklDoc) {
        final List<PklLine> pklLines = Fn.filter(Fn.map(fetchedLines, PklOverviewLine::getPklLine),
                l -> l.document.equals(pklDoc));
        if (pklLines.size() > 0 && pklLines.get(0).baseLine instanceof WorLine) {
            return Fn.filter(pklLines, l -> ((WorLine) l.baseLine).isManualIssue());
        }
        return pklLines;
    }

    /**
     * Does nothing for no lines. It stops with an alert if any involved picking list has lines
     * stored on the device. Otherwise it fetches the full lines for the docIds, one id per line,
     * so repeats are possible, and books them once the progress dialog has closed.
     */
    private void bookTargetDocsForLines(List<PklLine> pklLines, boolean auto) {
        if (pklLines.size() == 0) return;
        if (Fn.exists(pklLines, pklLine -> storage.hasPklLines(pklLine.document))) {
            Alert.show(this, R.string.pkl_overview_alert_unsaved_changes);
            return;
        }

        final List<Integer> pklDocIds = Fn.map(pklLines, l -> l.document.docId);
        showProgressDialog();
        B1IO.in().getFullPklLines(pklDocIds,
                fullPklLines -> dismissProgressDialog(() ->
                        bookTargetDocs(fullPklLines, auto)),
                this::dismissProgressDialog);
    }

    /**
     * Lines with a quantity of zero or less are dropped before booking. The type comes from the
     * first unfiltered line, so an all-zero selection still reaches the booking method with an
     * empty list.
     */
    private void bookTargetDocs(List<PklLine> pklLines, boolean auto) {
        if (pklLines.isEmpty()) {
            return;
        }

        final List<PklLine> filteredLines = Fn.filter(pklLines, line -> line.getQuantity() > 0);
        final TargetDocType docType = TargetDocType.ofLine(pklLines.get(0));
        switch (docType) {
            case DLN: bookDlnDocs(filteredLines, auto); break;
            case WTR: bookWtrDocs(filteredLines, auto); break;
            case IPE: bookIpeDocs(filteredLines, auto); break;
            default:
                throw new RuntimeException("Unhandled target doc type: " + docType);
        }
    }

    /**
     * Distinct delivery addresses are gathered through a HashSet. The resulting list follows the
     * set's iteration order, which fixes the order of the deliveries and of the dialog entries.
     */
    private void bookDlnDocs(List<PklLine> pklLines, boolean auto) {
        final Set<Address> addressesSet = new HashSet<>();
        for (PklLine pklLine : pklLines) {
            addressesSet.add(pklLine.address);
        }
        final List<Address> addresses = new ArrayList<>(addressesSet);

        if (auto) {
            autoDlnForAddresses(pklLines, addresses);
        } else {
            showAddressChoiceDialog(addresses, (ResultHandler<Address>)
                    address -> manualDlnForAddress(pklLines, address));
        }
    }

    /**
     * One delivery to create automatically: its business partner and the picking-list lines it
     * covers.
     */
    private static class Delivery {
        BusinessPartner customer;
        List<PklLine> lines;
    }

    /**
     * Creates the deliveries one after another. On success it shows a done alert and reloads
     * afterwards. On failure it reports the error and reloads, so documents created before the
     * failure are reflected.
     */
    private void autoDlnForAddresses(List<PklLine> pklLines, List<Address> addresses) {
        final List<Delivery> deliveries = partitionPklLinesForDln(pklLines, addresses);

        showProgressDialog();
        sendAutoDln(deliveries.iterator(), () -> {
            dismissProgressDialog();
            Alert.show(PklOverviewActivity.this, R.string.alert_transfer_done, PklOverviewActivity.this::loadOrders);
        }, e -> {
            dismissProgressDialog(e);
            PklOverviewActivity.this.loadOrders();
        });
    }

    /**
     * Under the EURO profile, there is one delivery per distinct pair of picking list and address,
     * with the picking list's partner as customer. Otherwise there is one delivery per address,
     * with the address's partner. For example, lists 1 and 2 both going to address X give two
     * deliveries under EURO and one otherwise.
     */
    private List<Delivery> partitionPklLinesForDln(List<PklLine> pklLines, List<Address> addresses) {
        final List<Delivery> deliveries = new ArrayList<>();

        if (Profile.prof == Profile.EURO) {
            final Set<EuroDlnGroup> euroGroups = new HashSet<>();
            for (PklLine pklLine : pklLines) {
                EuroDlnGroup euroGroup = new EuroDlnGroup(pklLine.document, pklLine.address);
                euroGroups.add(euroGroup);
            }
            for (EuroDlnGroup euroGroup : euroGroups) {
                final Delivery delivery = new Delivery();
                delivery.customer = euroGroup.first.businessPartner;
                delivery.lines = pklLinesForEuroGroup(pklLines, euroGroup);
                deliveries.add(delivery);
            }
        } else {
            for (Address address : addresses) {
                final Delivery delivery = new Delivery();
                delivery.customer = address.businessPartner;
                delivery.lines = pklLinesForAddress(pklLines, address);
                deliveries.add(delivery);
            }
        }

        return deliveries;
    }

    /**
     * Deliveries are sent one after another: the next starts only after the previous one has been
     * created and, if set up, printed. The first failure goes to eh and ends the chain; documents
     * already created stay. With no deliveries, onDone runs at once.
     */
    private void sendAutoDln(Iterator<Delivery> deliveries,
                             Runnable onDone,
                             ExceptionHandler eh) {
        if (!deliveries.hasNext()) {
            Util.run(onDone);
            return;
        }
        final Delivery delivery = deliveries.next();
        final DlnDoc dln = new DlnDoc();
        dln.businessPartner = delivery.customer;
        // Each delivery line is built from the base line together with its picking line, and
        // expenses of the base documents are added to the header.
        final List<DlnLine> lines = Fn.map(delivery.lines, line -> new DlnLine(line.baseLine, line));
        dln.additionalExpenses.addAll(Line.baseDocExpenses(lines));

        // The next delivery starts only from the success callback, after creation and any printing
        // have finished.
        B1IO.out().createDocument(dln, lines, () -> maybePrintDln(dln, lines, () -> {
            if (deliveries.hasNext()) {
                sendAutoDln(deliveries, onDone, eh);
            } else {
                Util.run(onDone);
            }
        }, eh), eh);
    }

    /**
     * Prints only when both a print host and a delivery layout id are set; otherwise it continues
     * at once. Printing runs through Async.run, and a print error reaches eh, which ends the chain
     * after the document was already created.
     */
    private void maybePrintDln(DlnDoc doc, List<DlnLine> lines, Runnable onDone, ExceptionHandler eh) {
        final PrintSettings printSettings = PrintSettings.get();
        if (Str.empty(printSettings.getDocPrintApiHost()) || Str.empty(printSettings.dlnLayoutId)) {
            onDone.run();
        } else {
            Async.run(() -> DocPrinter.printDlnDoc(doc, null, lines),
                    onDone, eh);
        }
    }

    /**
     * Opens the delivery screen for the chosen address's partner with only that address's lines.
     */
    private void manualDlnForAddress(List<PklLine> pklLines, Address address) {
        final List<PklLine> filtered = pklLinesForAddress(pklLines, address);
        startDlnActivity(address.businessPartner, filtered);
    }

    /**
     * Auto booking keeps only manual-issue lines with a positive quantity. Manual booking hands
     * the unfiltered list to IpeLinesActivity.
     */
    private void bookIpeDocs(List<PklLine> pklLines, boolean auto) {
        final List<PklLine> filtered = Fn.filter(pklLines, line ->
                ((WorLine) line.baseLine).isManualIssue()
                        && line.getQuantity() > 0);
        if (auto) {
            autoIpeBooking(filtered);
        } else {
            startIpeActivity(pklLines);
        }
    }

    private void autoIpeBooking(List<PklLine> lines) {
        showProgressDialog();
        sendAutoIpe(lines,
                () -> dismissProgressDialog(() ->
                        Alert.show(this, R.string.alert_transfer_done, this::loadOrders)),
                e -> dismissProgressDialog(e, this::loadOrders));
    }

    /**
     * All lines go into a single document, and no business partner is set on it.
     */
    private void sendAutoIpe(List<PklLine> pklLines, Runnable onDone, ExceptionHandler eh) {
        final List<IgeLine> igeLines = Fn.map(pklLines, line -> new IgeLine(line.baseLine, line));
        final IgeDoc ige = new IgeDoc();

        B1IO.out().createDocument(ige, igeLines, onDone, eh);
    }

    /**
     * Groups by the base document's business partner, which may be null. customerToString and
     * pklLinesForCustomer both handle a null partner.
     */
    private void bookWtrDocs(List<PklLine> pklLines, boolean auto) {
        final Set<BusinessPartner> customersSet = new HashSet<>();
        for (PklLine pklLine : pklLines) {
            customersSet.add(pklLine.baseLine.document.businessPartner);
        }
        final List<BusinessPartner> customers = new ArrayList<>(customersSet);
        if (auto) {
            autoWtrForCustomers(pklLines, customers);
        } else {
            showCustomerChoiceDialog(customers, (ResultHandler<BusinessPartner>)
                    customer -> manualWtrForCustomer(pklLines, customer));
        }
    }

    /**
     * One transfer to create automatically: its business partner and the picking-list lines it
     * covers.
     */
    private static class Transfer {
        BusinessPartner customer;
        List<PklLine> lines;
    }

    /**
     * Creates transfers one after another. Success shows a done alert before reloading, and
     * failure reports the error and then reloads.
     */
    private void autoWtrForCustomers(List<PklLine> pklLines, List<BusinessPartner> customers) {
        final List<Transfer> transfers = partitionPklLinesForWtr(pklLines, customers);

        showProgressDialog();
        sendAutoWtr(transfers.iterator(),
                () -> dismissProgressDialog(() ->
                        Alert.show(this, R.string.alert_transfer_done, this::loadOrders)),
                e -> dismissProgressDialog(e, this::loadOrders));
    }

    /**
     * One transfer per distinct partner, holding every line whose base document has that partner.
     */
    private List<Transfer> partitionPklLinesForWtr(List<PklLine> pklLines, List<BusinessPartner> customers) {
        final List<Transfer> transfers = new ArrayList<>();

        for (BusinessPartner customer : customers) {
            final Transfer transfer = new Transfer();
            transfer.customer = customer;
            transfer.lines = pklLinesForCustomer(pklLines, customer);
            transfers.add(transfer);
        }

        return transfers;
    }

    /**
     * Same chain as sendAutoDln, without printing: one document at a time, and the first failure
     * stops it. With no transfers, onDone runs at once.
     */
    private void sendAutoWtr(Iterator<Transfer> transfers,
                             Runnable onDone,
                             ExceptionHandler eh) {
        if (!transfers.hasNext()) {
            Util.run(onDone);
            return;
        }
        final Transfer transfer = transfers.next();
        final WtrDoc wtr = new WtrDoc();
        wtr.businessPartner = transfer.customer;
        // Each transfer line is built from the base line together with its picking line.
        final List<WtrLine> lines = Fn.map(transfer.lines, line -> new WtrLine(line.baseLine, line));

        B1IO.out().createDocument(wtr, lines, () -> {
            if (transfers.hasNext()) {
                sendAutoWtr(transfers, onDone, eh);
            } else {
                Util.run(onDone);
            }
        }, eh);
    }

    /**
     * Opens the transfer screen with only the lines of the chosen partner.
     */
    private void manualWtrForCustomer(List<PklLine> pklLines, BusinessPartner customer) {
        final List<PklLine> filtered = pklLinesForCustomer(pklLines, customer);
        startWtrActivity(customer, filtered);
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // Only the item barcode part is used. A GS1 code without one is ignored.
        final String barcode = gs1.getItemBarcode();
        if (barcode != null) {
            getBarcode(barcode);
        }
    }

    @Override
    public void handleRawTextBarcode(String barcode) {
        // Outside the unreleased tab, a scan is first compared with the docNum of the listed
        // picking lists. For example, a scan equal to a listed list's docNum opens that list in
        // the released tab, or shows its options in the picked tab. A scan matching no list is
        // looked up as an item barcode.
        if (state.displayState == State.DisplayState.UNRELEASED) {
            getBarcode(barcode);
        } else {
            final List<PklOverviewLine> originalLines = getItems();
            final List<PklDoc> originalDocs = Fn.map(originalLines,
                    line -> (PklDoc) line.getPklLine().document);
            final PklDoc pklDoc = Fn.find(originalDocs, doc -> doc.docNum.equals(barcode));

            if (pklDoc == null) {
                getBarcode(barcode);
            } else if (state.displayState == State.DisplayState.RELEASED) {
                startPklLinesActivity(pklDoc);
            } else {
                // Finds a row whose picking list is that same object, so the options dialog gets a
                // row from the current list.
                final PklOverviewLine finishedPklLine = Fn.find(getItems(), l -> l.getPklLine().document == pklDoc);
                showFinishedPklDocOptions(finishedPklLine);
            }
        }
    }

    private void getBarcode(String gs1Code) {
        // The item code of the first barcode found is put into the filter field, and the rows are
        // then filtered through itemMatchesFilter.
        B1IO.in().getBarcodes(gs1Code, this::handleBarcodes, this::reportException);
    }

    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) {
            Alert.show(this, R.string.error_not_found_barcode);
        } else {
            views.filterEditText.setText(barcodes.get(0).item.code);
        }
    }

    private List<PklLine> pklLinesForEuroGroup(List<PklLine> pklLines, EuroDlnGroup euroGroup) {
        final PklDoc pklDoc = euroGroup.first;
        final Address address = euroGroup.second;
        // A line belongs to the group only when both its picking list and its address equal the
        // group's pair.
        return Fn.filter(pklLines, pklLine ->
                pklLine.document.equals(pklDoc) && pklLine.address.equals(address));
    }

    private List<PklLine> pklLinesForAddress(List<PklLine> pklLines, Address address) {
        return Fn.filter(pklLines, pklLine -> address.equals(pklLine.address));
    }

    private List<PklLine> pklLinesForCustomer(List<PklLine> pklLines, BusinessPartner customer) {
        return Fn.filter(pklLines, pklLine ->
                Objects.equals(customer, pklLine.baseLine.document.businessPartner));
    }

    private void showAddressChoiceDialog(List<Address> addresses, ResultHandler<Address> onChosen) {
        // With no address, an alert is shown. With one address, that address is used without a
        // dialog. With several, the user picks one from a list labelled as customers.
        if (addresses.isEmpty()) {
            Alert.show(this, R.string.pkl_overview_alert_no_addresses);
        } else if (addresses.size() == 1) {
            onChosen.run(addresses.get(0));
        } else {
            new ListDialog<Address>(this, this::addressToString)
                    .show(R.string.pkl_overview_dialog_title_customers, addresses, onChosen);
        }
    }

    private String addressToString(Address address) {
        return address.businessPartner.name + " / " + address.name;
    }

    private void showCustomerChoiceDialog(List<BusinessPartner> customers, ResultHandler<BusinessPartner> onChosen) {
        // A single partner is used without a dialog; otherwise the user picks one from a list.
        if (customers.size() == 1) {
            onChosen.run(customers.get(0));
        } else {
            new ListDialog<BusinessPartner>(this, this::customerToString)
                    .show(R.string.pkl_overview_dialog_title_customers, customers, onChosen);
        }
    }

    private String customerToString(BusinessPartner customer) {
        return customer == null
                ? getString(R.string.docs_text_no_business_partner)
                : customer.name;
    }

    private void startDlnActivity(BusinessPartner customer,
                                  List<PklLine> pklLines) {
        // Base lines are cast to RdrLine and passed with the partner and the picking lines, so the
        // delivery screen sees both sides of each line.
        final List<RdrLine> rdrLines = Fn.map(pklLines, line -> (RdrLine) line.baseLine);
        final IntentEncoder intent = new IntentEncoder(this, DlnLinesActivity.class)
                .put("business partner", customer)
                .put("base doc lines", rdrLines)
                .put("pkl lines", pklLines);
        startActivity(intent.finish());
    }

    private void startIpeActivity(List<PklLine> pklLines) {
        // Base lines are cast to WorLine and passed together with the picking lines.
        final List<WorLine> worLines = Fn.map(pklLines, line -> (WorLine) line.baseLine);
        final IntentEncoder intentEncoder = new IntentEncoder(this, IpeLinesActivity.class)
                .put("base doc lines", worLines)
                .put("pkl lines", pklLines);
        startActivity(intentEncoder.finish());
    }

    private void startWtrActivity(BusinessPartner customer,
                                  List<PklLine> pklLines) {
        // Base lines are cast to WtqLine and passed with the partner and the picking lines.
        final List<WtqLine> wtqLines = Fn.map(pklLines, line -> (WtqLine) line.baseLine);
        final IntentEncoder intent = new IntentEncoder(this, WtrLinesActivity.class)
                .put("business partner", customer)
                .put("base doc lines", wtqLines)
                .put("pkl lines", pklLines);
        startActivity(intent.finish());
    }

    /**
     * Pair compares and hashes both members, so the HashSet in partitionPklLinesForDln keeps one
     * group per distinct pair of picking list and address.
     */
    private static class EuroDlnGroup extends Pair<PklDoc, Address> {
        // just an alias for the pair class
        public EuroDlnGroup(PklDoc PklDoc, Address address) {
            super(PklDoc, address);
        }
    }

    private static class HeaderViews extends ViewsDeclarator {
        /**
         * Filled by init(views.headerFrame) in onCreate.
         */
        TabLayout pklOverviewTabLayout;
    }

    /**
     * The views of one row: a document header block, a line block, and the stock warning.
     */
    static class LineViews extends ViewsDeclarator {
        ConstraintLayout docHeaderLayout;
        ConstraintLayout lineLayout;
        TextView docNumTextView;
        TextView docCustomerTextView;
        TextView docDueDateTextView;
        TextView docAddressTextView;
        TextView pickerTextView;
        TextView cheeseDeliveryDateTextView;
        TextView commentsTextView;
        TextView primeOrderTextView;
        TextView itemCodeTextView;
        TextView itemNameTextView;
        TextView customerTextView;
        TextView dueDateTextView;
        TextView addressTextView;
        TextView quantityTextView;
        TextView CheckWarehouseTextView;
        TextView barcodeTextView;
    }

    public static class State extends ListActivity.State<PklOverviewLine> {
        /**
         * The tab being shown. onResume reselects it, and loadOrders and the click handlers branch
         * on it.
         */
        private DisplayState displayState;

        /**
         * UNRELEASED lists base lines not yet on picking lists. RELEASED lists picking lists whose
         * status is not Finished, and PICKED lists those whose status is not Blank. A Started list
         * therefore appears in both of the last two tabs.
         */
        enum DisplayState {
            UNRELEASED,
            RELEASED,
            PICKED
        }
    }

    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab == unreleasedDocsTab) {
                views.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                state.displayState = State.DisplayState.UNRELEASED;
            } else if (tab == releasedDocsTab) {
                views.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                state.displayState = State.DisplayState.RELEASED;
            } else if (tab == pickedDocsTab) {
                // Only the picked tab allows multi-selection, which opens the action mode used for
                // booking.
                views.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                state.displayState = State.DisplayState.PICKED;
            } else {
                // Reached for a tab other than the three taken in onCreate.
                throw new IllegalArgumentException();
            }
            // The other tab's rows go at once, so that no scan before the fetch ends reads them.
            clearItems();
            loadOrders();
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab reloads its data.
            loadOrders();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // don't use
        }
    }

    private void loadOrders() {
        // Checks are cleared first, since the positions they refer to are about to change.
        uncheckAllItems();
        startFetchProgressDisplay();

        if (asyncHandle != null) asyncHandle.tryCancel();
        switch (state.displayState) {
            case UNRELEASED:
                asyncHandle = Async.run(
                        () -> {
                            final List<RdrLine> rdrLines = B1IO.in().getUnreleasedRdrLines();
                            final List<InvLine> invLines = B1IO.in().getUnreleasedInvLines();
                            final List<WorLine> worLines = B1IO.in().getUnreleasedWorLines();
                            final List<PklOverviewLine> lines
                                    = new ArrayList<>(rdrLines.size() + invLines.size() + worLines.size());
                            lines.addAll(Fn.map(rdrLines, PklOverviewLine::new));
                            lines.addAll(Fn.map(invLines, PklOverviewLine::new));
                            lines.addAll(Fn.map(worLines, PklOverviewLine::new));
                            return lines;
                        },
                        PklOverviewActivity.this::handleLines,
                        this::endFetchProgressDisplay);
                break;
            case RELEASED:
                asyncHandle = B1IO.in().getPklLinesOverview(
                        PklOverviewActivity.this::handlePklLinesForReleasedDocs,
                        this::endFetchProgressDisplay);
                break;
            case PICKED:
                asyncHandle = B1IO.in().getPklLinesOverview(
                        PklOverviewActivity.this::handlePklLinesForFinishedDocs,
                        this::endFetchProgressDisplay);
                break;
        }
    }

    private void handlePklLinesForReleasedDocs(List<PklLine> pklLines) {
        // Keeps picking lists that are Blank or Started.
        final List<PklLine> unfinishedPklLines = Fn.filter(pklLines, l -> l.document.status != PklDoc.Status.Finished);
        final List<PklOverviewLine> unfinishedPklOverviewLines = Fn.map(unfinishedPklLines, PklOverviewLine::new);
        handleLines(unfinishedPklOverviewLines);
    }

    private void handlePklLinesForFinishedDocs(List<PklLine> pklLines) {
        // Keeps picking lists that are Started or Finished.
        final List<PklLine> finishedPklLines = Fn.filter(pklLines, l -> l.document.status != PklDoc.Status.Blank);
        final List<PklOverviewLine> finishedPklOverviewLines = Fn.map(finishedPklLines, PklOverviewLine::new);
        handleLines(finishedPklOverviewLines);
    }
}
