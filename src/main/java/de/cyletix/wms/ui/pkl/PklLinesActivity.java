/*
 * Shows the lines of one picking list, lets the user record picked quantities, batches, serials
 * and locations for each line, and sends the result back to the server. Lines are loaded from
 * local storage when a saved copy exists and otherwise from B1IO. They are sorted by location and
 * can be narrowed to one base document, and each edit is saved locally again through savePklLines.
 * Tapping a line or scanning a code leads to a quantity dialog or to a batch, serial, location or
 * quantity-input activity, and onActivityResult writes the returned data back into the line it
 * belongs to. Committing uploads attachments one base document at a time, then updates the
 * allocation and the picking list, then deletes the local copy and reloads the lines.
 */
package de.cyletix.wms.ui.pkl;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.storage.Storage;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * List screen over PklLine items whose State survives recreation; the header, list header and
 * footer layouts come from the overrides below.
 */
public class PklLinesActivity extends ListActivity<PklLinesActivity.State, PklLine, PklLinesActivity.LineViews> {

  /**
   * Intent extra keys: the picking list model, whether to show only one base document's lines, and
   * that document's number.
   */
  public static final String PKL_DOC = "picking list";
  public static final String WITH_FILTER = "with filter";
  public static final String BASE_DOC_NUM = "base doc num";
  
  @Override protected Class<?> getStateClass() {
    return State.class;
  }

  @Override protected int headerLayout() { return R.layout.header_pkl_lines; }
  @Override protected int listHeaderLayout() { return R.layout.list_header_pkl_lines; }
  @Override protected int footerLayout() { return R.layout.footer_pkl_lines; }
  
  /**
   * Items are kept with the saved instance state, so onRestoreState can rebuild the header and the
   * detail map without fetching again.
   */
  @Override protected boolean saveAndRestoreListItems() { return true; }
  @Override protected boolean applyNullFilter() { return true; }

  private HeaderViews header;
  private ListHeaderViews listHeader;
  private FooterViews footerViews;
  
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.options_pkl_lines, menu);
    return true;
  }
  
  /**
   * Separate request codes let onActivityResult tell which child activity returned.
   */
  private final int REQUEST_INPUT = genInt();
  private final int REQUEST_ATTACHMENTS = genInt();
  private final int REQUEST_BATCHES = genInt();
  private final int REQUEST_SERIALS = genInt();
  private final int REQUEST_LOCATIONS = genInt();
  
  /**
   * The picking list being worked on; batch results raise its maxPlace and maxPallet, and a
   * successful commit sets them again.
   */
  private PklDoc pklDoc;

  private boolean withFilter;
  private String baseDocNum;

  /**
   * Values from the last GS1 scan, kept so handleBarcodes can pass them on after the asynchronous
   * barcode lookup returns.
   */
  private String scannedBatchNumber;
  private String scannedSerialNumber;
  private double scannedQuantity;
  
  /**
   * One flag per item index saying whether that row's order details are shown; it is rebuilt
   * whenever the item list is replaced, so its length matches getItems().
   */
  private boolean[] detailVisibilityMap;
  private final QuantityDialog quantityDialog = new QuantityDialog();
  /**
   * One calendar reused for every min-expiry calculation in setLineCheeseMinExpiryText.
   */
  private final java.util.Calendar calendar = java.util.Calendar.getInstance();

  private ExternalStorage storage;
  
  @Override protected void onCreate(IntentDecoder source) {
    super.onCreate(source);
    storage = ExternalStorage.get();
    pklDoc = source.getModel(PKL_DOC);

    // Without the filter flag, baseDocNum stays null and handlePklLines keeps all lines.
    if (source.getBoolean(WITH_FILTER, false)) {
      withFilter = true;
      baseDocNum = source.getString(BASE_DOC_NUM);
    } else withFilter = false;
    
    setTitle(getString(R.string.pkl_lines_text_doc_num, pklDoc.docNum));
    
    // The header starts with the picking list's own pick date; under the CHEESE profile,
    // updateHeaderInfo may replace it with the base document's due date.
    header = new HeaderViews().init(views.headerFrame);
    header.dueDateTextView.setText(new SpannableStringBuilder()
      .append(getString(R.string.pkl_lines_text_pick_date), Bold, 0)
      .append(" ").append(DF.format(pklDoc.dueDate)));

    // The comments view stays hidden unless the picking list has non-empty comments.
    if (Str.nonempty(pklDoc.comments)) {
      header.commentsTextView.setVisibility(View.VISIBLE);
      header.commentsTextView.setText(pklDoc.comments);
    }

    listHeader = new ListHeaderViews().init(views.listHeaderFrame);
    // Toggling the hide-picked box runs the filter again, so itemMatchesFilter can drop fully
    // picked lines.
    listHeader.hidePickedCheckBox.setOnCheckedChangeListener((b,c) -> refreshFilter());

    footerViews = new FooterViews().init(views.footerFrame);

    if (Profile.prof == Profile.CHEESE) {
      footerViews.placesAndPalletsTextView.setVisibility(View.VISIBLE);
    }

    views.bottomButton.setVisibility(View.VISIBLE);
    views.bottomButton.setText(R.string.commit);
  }

  @Override protected void onFirstCreate(IntentDecoder source) {
    super.onFirstCreate(source);
    // Lines saved locally in an earlier session take precedence over the server, so unfinished
    // picks are kept. The storage check and load run off the main thread, and getFullPklLines is
    // called only when nothing was stored.
    startFetchProgressDisplay();
    Async.run(() -> {
      if (storage.hasPklLines(pklDoc)) return storage.loadPklLines(pklDoc);
      else return null;
    }, pklLines -> {
      if (pklLines != null) {
        handlePklLines(pklLines);
      } else {
        B1IO.in().getFullPklLines(pklDoc.docId,
          this::handlePklLines,
          t -> endFetchProgressDisplay(t));
      }
    }, t -> endFetchProgressDisplay(t));
  }
  
  @Override protected void onRestoreState(Bundle savedInstanceState) {
    super.onRestoreState(savedInstanceState);
    // After recreation the restored items need their header info and a fresh detail map, because
    // detailVisibilityMap is not part of State.
    refreshList();
    updateHeaderInfo();
    initDetailVisibilityMap();
  }
  
  private void initDetailVisibilityMap() {
    // Every row starts collapsed, or expanded when the pklLineDetails option is set.
    detailVisibilityMap = new boolean[getItems().size()];
    if (Options.opts.pklLineDetails) Arrays.fill(detailVisibilityMap, true);
  }
  
  @Override protected void onResume() {
    super.onResume();
    // Recomputed on each resume so the footer reflects batch places and pallets changed in child
    // activities.
    if (Profile.prof == Profile.CHEESE) {
      int maxPlace = maxPlace(getItems());
      int maxPallet = maxPallet(getItems());
      footerViews.placesAndPalletsTextView.setText(getString(R.string.pkl_lines_text_places_and_pallets, maxPlace, maxPallet));
    }
  }
  
  private void handlePklLines(List<PklLine> pklLines) {
    endFetchProgressDisplay();

    // Collects each distinct base document once, in first-seen order; the attachment chooser and
    // the upload use this list.
    for (PklLine pklLine : pklLines) {
      Document baseDoc = pklLine.baseLine.document;
      if (!state.relatedBaseDocs.contains(baseDoc)) state.relatedBaseDocs.add(baseDoc);
    }

    // Sorting happens only when every line yields a non-null first location code; otherwise the
    // order from storage or the server is kept.
    if (Fn.all(pklLines, p -> getFirstLocationCode(p) != null)) {
      Collections.sort(pklLines, this::comparePklLines);
    }

    // With the filter on, lines whose base document number differs from baseDocNum are removed;
    // they are gathered first so the list isn't changed while it is being iterated.
    if (withFilter) {
      List<PklLine> filteredOutLines = new ArrayList<>();
      for (PklLine pklLine : pklLines) {
        if (!Objects.equals(pklLine.baseLine.document.docNum, baseDocNum)) filteredOutLines.add(pklLine);
      }
      pklLines.removeAll(filteredOutLines);
    }

    // Replacing the items changes the positions, so the header and the detail map are rebuilt
    // afterwards.
    clearItems();
    addItems(pklLines);
    updateHeaderInfo();
    initDetailVisibilityMap();
  }

  /**
   * Under the WP01 profile, lines are ordered first by their base document's wp01Order; then by
   * sort location code, with null codes first and other codes compared as strings, so A-02 comes
   * before A-10 and A-10 before B-1.
   */
  private int comparePklLines(PklLine a, PklLine b) {
    if (Profile.prof == Profile.WP01) {
      int cmpWP01Order = a.baseLine.document.wp01Order - b.baseLine.document.wp01Order;
      if (cmpWP01Order != 0) return cmpWP01Order;
    }
    if (getSortLocationCode(a) == null) {
      if (getSortLocationCode(b) == null) return 0;
      else return -1;
    } else if (getSortLocationCode(b) == null) return 1;
    else return getSortLocationCode(a).compareTo(getSortLocationCode(b));
  }

  // Prefers the location's sort code unless it is empty or disabled in the options
  private String getSortLocationCode(PklLine line) {
    // Lines that don't use locations all sort under the empty string, which comes before every
    // non-empty code.
    if (!line.useLocations()) return "";
    String code;
    String sortCode;
    // Uses the first picked location when there is one, else the item's default first location
    // carried on the line.
    if (line.locations.size() > 0) {
      Location firstLocation = line.locations.get(0);
      code = firstLocation.code;
      sortCode = firstLocation.sortCode;
    } else {
      code = Util.ifNull(line.itemFirstLocationCode, "");
      sortCode = line.itemFirstLocationSortCode;
    }
    // For example, a location with code R1-05 and sort code 0105 sorts as 0105, unless
    // ignoreLocationSortCode is set or the sort code is empty.
    if (Options.opts.ignoreLocationSortCode || Str.empty(sortCode)) return code;
    else return sortCode;
  }

  private void updateHeaderInfo() {
    List<PklLine> lines = getItems();
    // Counts changes between consecutive non-null addresses: A,A gives 1, A,B gives 2 and A,B,A
    // gives 3. Customer and address are filled only when the count is exactly 1, meaning every
    // non-null address equals the first one. Lines without an address are skipped, and if all
    // lines lack one the count stays 0 and the header is left as it is.
    if (lines.isEmpty()) return;
    Address address = null;
    int distinctAddresses = 0;
    for (PklLine line: lines) {
      Address newAddress = line.baseLine.address;
      if (newAddress == null) continue;
      if (address == null || !address.equals(newAddress)) {
        address = newAddress;
        distinctAddresses += 1;
      }
    }
    if (!(distinctAddresses == 1)) return;
    // The customer and due date come from the first line's base document, even when other lines
    // belong to other documents with the same address.
    Document document = lines.get(0).baseLine.document;
    if (Profile.prof == Profile.CHEESE) {
      header.dueDateTextView.setText(new SpannableStringBuilder()
        .append(getString(R.string.pkl_lines_text_due_date), Bold, 0)
        .append(" ").append(DF.format(document.dueDate)));
    }
    if (document.businessPartner != null) {
      header.customerTextView.setVisibility(View.VISIBLE);
      header.customerTextView.setText(document.businessPartner.name);
    }
    if (address.isValid) {
      header.addressTextView.setVisibility(View.VISIBLE);
      header.addressTextView.setText(address.formatLong());
    }
  }

  /**
   * Bold style for the label part of the header and detail texts.
   */
  private static final StyleSpan Bold = new StyleSpan(Typeface.BOLD);
  
  @Override protected int listItemLayout() { return R.layout.list_item_pkl_line; }
  @Override protected LineViews makeListItemViews() { return new LineViews(); }
  
  @Override protected void prepareView(ListItemView<LineViews, PklLine> item) {
    int position = item.position;
    LineViews views = item.views;
    PklLine line = item.item;
    // The background is reset first because row views are reused; setLineQuantityTextAndColor
    // recolours it only when something has been picked.
    item.setBackgroundResource(R.color.transparent);
    views.itemCodeTextView.setText(line.item.code);
    // Prefers the base line's item name and falls back to the line's own display name.
    if (line.baseLine != null) views.itemNameTextView.setText(line.baseLine.itemName);
    else views.itemNameTextView.setText(line.itemDisplayName());
    setLineQuantityTextAndColor(item, views, line);
    setLineBarcodeText(views, line);
    setLineBatchOrSerialInfoText(views, line);
    if (Profile.prof == Profile.CHEESE) {
      setLineCheeseMinExpiryText(views, line);
    }
    setLineLocationInfoText(views, line);
    setLineExtraInfoTexts(position, views, line);
  }

  private void setLineQuantityTextAndColor(View itemView, LineViews views, PklLine line) {
    double qty = line.getQuantity();
    double openQty = line.openQuantity;
    // Prefers the unit chosen on the line, otherwise the unit name the line reports.
    String unitName = (line.unit != null) ? line.unit.name : line.getUnitName();
    views.quantityTextView.setText(NF.format(qty, openQty, unitName));
    // Colours the row by picked against open quantity: less is yellow, equal is green, more is
    // red. For example, 4 of 10 gives yellow and 10 of 10 gives green; with nothing picked the
    // background stays transparent.
    if (qty > 0) {
      int cmp = Double.compare(qty, openQty);
      if (cmp < 0) itemView.setBackgroundResource(R.color.yellow);
      else if (cmp == 0) itemView.setBackgroundResource(R.color.green);
      else itemView.setBackgroundResource(R.color.red);
    }
    if (Options.opts.pklWarehouseStock) {
      CheckWarehouse(views, line);
    }
  }

  /**
   * Asks the server for the item's stock per warehouse and shows the warning when the available
   * stock in the line's warehouse is below the open quantity. A failed request is passed to
   * endFetchProgressDisplay.
   */
  private void CheckWarehouse(LineViews views, PklLine line) {
    // The warning is hidden first and tagged with the line. If the reused row is bound to another
    // line before the reply arrives, the tag check in the callback stops the old result from
    // showing.
    views.CheckWarehouseTextView.setVisibility(View.GONE);
    views.CheckWarehouseTextView.setTag(line);
    B1IO.in().getWarehouseStock(line.item.code,
      stocks -> {
        for (WarehouseStock stock : stocks) {
          if (Objects.equals(stock.warehouse.code, line.warehouse.code)) {
            if (stock.available < line.openQuantity && views.CheckWarehouseTextView.getTag() == line) views.CheckWarehouseTextView.setVisibility(View.VISIBLE);
          }
        }
      }, t -> endFetchProgressDisplay(t));
  }

  private void setLineBarcodeText(LineViews views, PklLine line) {
    // The barcode row is hidden when the item has no barcode.
    if (Str.empty(line.item.barcode)) views.barcodeTextView.setVisibility(View.GONE);
    else {
      views.barcodeTextView.setVisibility(View.VISIBLE);
      views.barcodeTextView.setText(getString(R.string.pkl_lines_text_barcode, line.item.barcode));
    }
  }

  private void setLineBatchOrSerialInfoText(LineViews views, PklLine line) {
    // Batches take precedence over serials; a line with neither hides the info view.
    if (line.useBatches()) {
      views.batchOrSerialInfoTextView.setVisibility(View.VISIBLE);
      setLineBatchInfoText(views, line);
    } else if (line.useSerials()) {
      views.batchOrSerialInfoTextView.setVisibility(View.VISIBLE);
      views.batchOrSerialInfoTextView.setText(line.getSerialInfoString(this));
    } else views.batchOrSerialInfoTextView.setVisibility(View.GONE);
  }

  /**
   * The minimum expiry is the line's due date plus the business partner's minimum days, or the
   * item's remainder when the partner's value is zero; zero from both hides the text. For example,
   * a due date on the 1st with 14 days shows the 15th.
   */
  private void setLineCheeseMinExpiryText(LineViews views, PklLine line) {
    int expiryDays = line.baseLine.document.businessPartner.cheeseMinExpiryDays;
    if (expiryDays == 0) expiryDays = line.item.cheeseExpiryRemainder;
    if (expiryDays == 0) views.cheeseMinExpiryTextView.setVisibility(View.GONE);
    else {
      views.cheeseMinExpiryTextView.setVisibility(View.VISIBLE);
      // The shared calendar is set from this line's due date on every call, so earlier rows do not
      // affect the result.
      calendar.setTime(line.dueDate);
      calendar.add(java.util.Calendar.DATE, expiryDays);
      Date minExpiryDate = calendar.getTime();
      views.cheeseMinExpiryTextView.setText("Mindest-MHD: " + DF.format(minExpiryDate));
    }
  }

  private void setLineBatchInfoText(LineViews views, PklLine line) {
    // Under CHEESE, a line with no batches yet shows the batch allocated on its base line; the
    // cast requires that base line to be an RdrLine.
    if (line.batches.isEmpty() && Profile.prof ==  Profile.CHEESE) {
      RdrLine rdrLine = (RdrLine)line.baseLine;
      if (Str.nonempty(rdrLine.cheeseAllocBatch)) {
        views.batchOrSerialInfoTextView.setText(getString(R.string.lines_text_batch, rdrLine.cheeseAllocBatch));
        return;
      }
    }
    views.batchOrSerialInfoTextView.setText(line.getBatchInfoString(this));
  }
  
  private void setLineLocationInfoText(LineViews views, PklLine line) {
    String firstLocationCode = getFirstLocationCode(line);
    // Shows the first location when one is known, otherwise the line's warehouse.
    if (Str.nonempty(firstLocationCode)) {
      views.locationInfoTextView.setText(getString(R.string.pkl_lines_text_location, firstLocationCode));
    } else {
      String warehouseName = line.warehouse.displayString();
      views.locationInfoTextView.setText(getString(R.string.warehouse_x, warehouseName));
    }
  }

  /**
   * Picks the same location as getSortLocationCode but always returns the plain code; it is empty
   * when the line doesn't use locations and has no default.
   */
  private String getFirstLocationCode(PklLine line) {
    if (!line.useLocations()) return "";
    if (line.locations.size() > 0) return line.locations.get(0).code;
    else return Util.ifNull(line.itemFirstLocationCode, "");
  }
  
  private void setLineExtraInfoTexts(int pos, LineViews views, PklLine line) {
    // All four detail views take their visibility from the flag first. When shown, the due date
    // and the address are still hidden one by one if the base line lacks them.
    boolean visible = detailVisibilityMap[pos];
    int v = visible ? View.VISIBLE : View.GONE;
    views.orderNumberTextView.setVisibility(v);
    views.customerTextView.setVisibility(v);
    views.dueDateTextView.setVisibility(v);
    views.addressTextView.setVisibility(v);
    // Collapsed rows skip building the texts.
    if (!visible) return;
    views.orderNumberTextView.setText(new SpannableStringBuilder()
      .append(getString(R.string.pkl_lines_text_order_number), Bold, 0)
      .append(" ").append(line.baseLine.document.docNum));
    if (line.baseLine.document.businessPartner == null) {
      views.customerTextView.setText(R.string.docs_text_no_business_partner);
    } else {
      views.customerTextView.setText(new SpannableStringBuilder()
        .append(getString(R.string.pkl_lines_text_customer), Bold, 0)
        .append(" ").append(line.baseLine.document.businessPartner.name));
    }
    if (line.baseLine.dueDate == null) {
      views.dueDateTextView.setVisibility(View.GONE);
    } else {
      views.dueDateTextView.setText(new SpannableStringBuilder()
        .append(getString(R.string.pkl_lines_text_due_date), Bold, 0)
        .append(" ").append(DF.format(line.baseLine.dueDate)));
    }
    if (line.baseLine.address == null) {
      views.addressTextView.setVisibility(View.GONE);
    } else {
      views.addressTextView.setText(new SpannableStringBuilder()
        .append(getString(R.string.pkl_lines_text_address), Bold, 0)
        .append(" ").append(line.baseLine.address.formatShort()));
    }
  }
  
  @Override protected boolean itemMatchesFilter(PklLine line, String filter) {
    // Hide-picked drops only lines whose picked quantity equals the open quantity exactly, so
    // partly picked and over-picked lines stay visible; the remaining lines go through the line's
    // own text filter.
    if (listHeader.hidePickedCheckBox.isChecked() && line.getQuantity() == line.openQuantity) return false;
    return line.matchesFilter(filter);
  }
  
  @Override protected void onItemLongClick(int pos, View view, int i, PklLine item) {
    // Toggles the details for item index i, the index detailVisibilityMap is sized by.
    detailVisibilityMap[i] = !detailVisibilityMap[i];
    refreshList();
  }

  @Override protected void onItemClick(int pos, View view, int i, PklLine line) {
    // Records the line id so getEditedLine can find the line when the child activity returns.
    // Batches win over serials, serials over locations, and plain lines get the quantity dialog in
    // place.
    state.editedLineId = line.lineId;
    if (line.useBatches()) {
      if (Profile.prof == Profile.CHEESE) {
        // Under CHEESE the last batch number used is suggested again.
        startAddBatchesActivity(line, state.lastUsedBatchNumber);
      } else {
        startAddBatchesActivity(line, null);
      }
    } else if (line.useSerials()) {
      startAddSerialsActivity(line, null);
    } else if (line.useLocations()) {
      startAddLocationsActivity(line);
    } else {
      showQuantityDialog(line);
    }
  }
  
  private void startQuantityInputActivity(PklLine line, double scannedQty, String serialNumber, String batchNumber) {
    // Does nothing when the activity is not active.
    if (!isActive()) return;
    // The child gets a new line with the same id and base line but zero quantities, plus the
    // remaining quantity; quantityInputActivityFinished adds its result to the real line instead
    // of replacing it.
    PklLine inputLine = new PklLine(pklDoc, line.lineId, line.baseLine, 0, 0);
    startActivityForResult(new IntentEncoder(this, PklQuantityInputActivity.class)
      .put("line", inputLine)
      .put("quantity", scannedQty)
      .put("open quantity", getRemainingQuantity(line))
      .put("serial number", serialNumber)
      .put("batch number", batchNumber)
      .put("baseline", line.baseLine.itemName)
      .finish(), REQUEST_INPUT);
  }

  /**
   * For example, open 10 and picked 4 leaves 6.
   */
  private double getRemainingQuantity(PklLine line) {
    return line.openQuantity - line.getQuantity();
  }

  private void startAddBatchesActivity(PklLine line, String scannedBatchNumber) {
    IntentEncoder intent = new IntentEncoder(this, PklBatchesActivity.class);
    intent.put("line", line);
    // Passes the full open quantity, not the remaining one, because the returned batch list
    // replaces the line's batches completely.
    intent.put("quantity", line.openQuantity);
    intent.put("unit", line.unit);
    intent.put("batch number", scannedBatchNumber);
    // Under CHEESE the current highest place and pallet go along.
    if (Profile.prof == Profile.CHEESE) {
      intent.put("max place", pklDoc.maxPlace);
      intent.put("max pallet", pklDoc.maxPallet);
    }
    startActivityForResult(intent.finish(), REQUEST_BATCHES);
  }

  private void startAddSerialsActivity(PklLine line, String scannedSerialNumber) {
    startActivityForResult(new IntentEncoder(this, PklSerialsActivity.class)
        .put("line", line)
        .put("quantity", line.openQuantity)
        .put("unit", line.unit)
        .put("serial number", scannedSerialNumber).finish(), REQUEST_SERIALS);
  }

  private void startAddLocationsActivity(PklLine line) {
    startActivityForResult(new IntentEncoder(this, PklLocationsActivity.class)
      .put("line", line)
      .put("quantity", line.openQuantity)
      .put("unit", line.unit)
      .finish(), REQUEST_LOCATIONS);
  }
  
  private void showQuantityDialog(PklLine line) {
    double openQuantity = line.openQuantity;
    // Offers the item's sales units, starting from the line's unit and its open quantity.
    quantityDialog.show(this, line.item, UnitFilter.Sales, line.unit, true, openQuantity, (q, u) -> {
      quantityDialogFinished(line, q, u);
    });
  }

  private void quantityDialogFinished(PklLine line, double quantity, Unit unit) {
    // The entered amount is converted into the line's unit before comparing. For example, 2 boxes
    // of 12 against an open 20 pieces becomes 24 and is rejected.
    if (Unit.convert(quantity, unit, line.unit) > line.openQuantity) {
      Alert.show(this, R.string.error_input_over_qty_expected);
      return;
    }
    // The dialog result overwrites rather than adds. It goes to the first batch (and that batch's
    // first location when locations are used), or to the first location, or to the line itself,
    // and the entered unit becomes the line's unit. The get(0) calls require at least one batch or
    // location.
    if (line.useBatches()) {
      Batch b = line.batches.get(0);
      if (line.useLocations()) {
        Location loc = b.locations.get(0);
        loc.pickedQuantity = quantity;
        loc.unit = unit;
      } else b.setPickedQuantity(quantity);
      b.unit = unit;
    } else if (line.useLocations()) {
      Location loc = line.locations.get(0);
      loc.pickedQuantity = quantity;
      loc.unit = unit;
    } else line.setQuantity(quantity);
    line.setUnit(unit);
    // Each edit ends with a redraw and a local save, like the activity-result paths.
    refreshList();
    savePklLines();
  }
  
  @Override protected void onActivityResult(int requestCode, int resultCode, IntentDecoder source) {
    super.onActivityResult(requestCode, resultCode, source);
    // Non-OK results, such as a cancelled child activity, leave everything unchanged.
    if (resultCode != RESULT_OK) return;
    if (requestCode == REQUEST_INPUT) quantityInputActivityFinished(source.getModel("line"));
    else if (requestCode == REQUEST_ATTACHMENTS) {
      List<B1Attachment> attachments = source.getModelList("attachments");
      // An empty list removes the entry, so nothing is uploaded for that document at commit.
      if (attachments.size() > 0) state.attachmentsByBaseDoc.put(state.attachmentsBaseDoc, attachments);
      else state.attachmentsByBaseDoc.remove(state.attachmentsBaseDoc);
    } else if (requestCode == REQUEST_BATCHES) {
      // Batch, serial and location results replace the edited line's lists completely, unlike
      // quantity input, which adds to them.
      List<Batch> batches = source.getModelList("batches");
      PklLine line = getEditedLine();
      line.batches.clear();
      line.batches.addAll(batches);
      if (Profile.prof == Profile.CHEESE) {
        // Under CHEESE the last batch in the returned list becomes the suggestion for the next
        // line.
        if (batches.size() > 0) state.lastUsedBatchNumber = batches.get(batches.size() - 1).batchNumber;
      }
      for (Batch b: batches) {
        // The picking list's place and pallet maxima only grow here.
        pklDoc.maxPlace = Math.max(pklDoc.maxPlace, b.place);
        pklDoc.maxPallet = Math.max(pklDoc.maxPallet, b.pallet);
      }
    } else if (requestCode == REQUEST_SERIALS) {
      List<Serial> serials = source.getModelList("serials");
      PklLine line = getEditedLine();
      line.serials.clear();
      line.serials.addAll(serials);
    } else if (requestCode == REQUEST_LOCATIONS) {
      List<Location> locations = source.getModelList("locations");
      PklLine line = getEditedLine();
      line.locations.clear();
      line.locations.addAll(locations);
    }
    refreshList();
    savePklLines();
  }
  
  private void quantityInputActivityFinished(PklLine inputPklLine) {
    // Finds the real line equal to the copy made in startQuantityInputActivity. Quantities are
    // added after conversion into the unit of the existing entry, and an entry not yet on the line
    // is appended as it is. For example, 3 more pieces on a batch with 5 picked gives 8.
    PklLine realPklLine = Fn.find(getItems(), inputPklLine::equals);
    if (realPklLine == null) {
      Util.error("Cannot happen!");
      return;
    }
    if (realPklLine.useBatches()) {
      Batch inputB = inputPklLine.batches.get(0);
      Batch realB = Fn.find(realPklLine.batches, inputB::equals);
      if (realB == null) {
        realPklLine.batches.add(inputB);
      } else {
        if (realPklLine.useLocations()) {
          Location inputLoc = inputB.locations.get(0);
          Location realLoc = Fn.find(realB.locations, inputLoc::equals);
          if (realLoc == null) {
            realB.locations.add(inputLoc);
          } else {
            realLoc.pickedQuantity += Unit.convert(inputLoc.pickedQuantity, inputLoc.unit, realLoc.unit);
          }
        } else {
          double quantity = Unit.convert(inputB.getPickedQuantity(), inputB.unit, realB.unit);
          realB.setPickedQuantity(realB.getPickedQuantity() + quantity);
        }
      }
    } else if (realPklLine.useSerials()) {
      // Serials already marked picked count as duplicates and stay as they are; known unpicked
      // serials become picked, and unknown ones are added as picked.
      int duplicateSerials = 0;
      for (Serial inputS: inputPklLine.serials) {
        Serial realS = Fn.find(realPklLine.serials, inputS::equals);
        if (realS != null) {
          if (realS.isPicked) duplicateSerials += 1;
          else realS.isPicked = true;
        } else {
          inputS.isPicked = true;
          realPklLine.serials.add(inputS);
        }
      }
      // One duplicate gets the singular warning; more get the plural warning with their count.
      if (duplicateSerials == 1) Toast.showShort(this, R.string.warn_duplicate_serial);
      else if (duplicateSerials > 1) Toast.showShort(this, R.string.warn_duplicate_serials, duplicateSerials);
    } else if (realPklLine.useLocations()) {
      Location inputLoc = inputPklLine.locations.get(0);
      Location realLoc = Fn.find(realPklLine.locations, inputLoc::equals);
      if (realLoc == null) {
        realPklLine.locations.add(inputLoc);
      } else {
        realLoc.pickedQuantity += Unit.convert(inputLoc.pickedQuantity, inputLoc.unit, realLoc.unit);
      }
    } else {
      double quantity = Unit.convert(inputPklLine.getQuantity(), inputPklLine.unit, realPklLine.unit);
      realPklLine.setQuantity(realPklLine.getQuantity() + quantity);
    }
    refreshList();
    savePklLines();
  }

  /**
   * Views of one list row, filled through ViewsDeclarator.
   */
  static class LineViews extends ViewsDeclarator {
    TextView itemCodeTextView;
    TextView itemNameTextView;
    TextView quantityTextView;
    TextView CheckWarehouseTextView;
    TextView barcodeTextView;
    TextView batchOrSerialInfoTextView;
    TextView locationInfoTextView;
    TextView cheeseMinExpiryTextView;
    TextView orderNumberTextView;
    TextView customerTextView;
    TextView dueDateTextView;
    TextView addressTextView;
  }

  private static class HeaderViews extends ViewsDeclarator {
    TextView dueDateTextView;
    TextView commentsTextView;
    TextView customerTextView;
    TextView addressTextView;
  }

  private static class ListHeaderViews extends ViewsDeclarator {
    CheckBox hidePickedCheckBox;
  }
  
  private static class FooterViews extends ViewsDeclarator {
    TextView placesAndPalletsTextView;
  }
  
  @Override protected void finishWithItems(List<PklLine> items) {
    // Committing first uploads attachments; commitPklDoc runs only after the last upload succeeds.
    startBottomButtonProgressDisplay();
    addAttachments(state.attachmentsByBaseDoc.keySet().iterator());
  }
  
  /**
   * Uploads one base document's attachments per step and continues from the success callback, so
   * uploads run one after another over the same iterator. Documents without attachments are
   * skipped at once. A failure stops the chain and ends the progress display; when the iterator
   * runs out, the picking list is committed.
   */
  private void addAttachments(Iterator<Document> baseDocs) {
    if (baseDocs.hasNext()) {
      Document baseDoc = baseDocs.next();
      List<B1Attachment> attachments = state.attachmentsByBaseDoc.get(baseDoc);
      if (attachments != null && !attachments.isEmpty()) {
        B1IO.out().addAttachments(baseDoc,
          attachments,
          () -> addAttachments(baseDocs),
          t -> endBottomButtonProgressDisplay(t));
      } else addAttachments(baseDocs);
    } else commitPklDoc();
  }
  
  private void commitPklDoc() {
    // Place and pallet maxima are taken before the remote calls and stored on pklDoc only after
    // both calls succeed.
    int maxPlace = maxPlace(getItems());
    int maxPallet = maxPallet(getItems());
    // Under CHEESE, a list with nothing picked skips both server updates but still runs
    // finishTransfer.
    if (Profile.prof == Profile.CHEESE) {
      boolean anyPickedQty = false;
      for (PklLine line: getItems()) {
        if (line.getQuantity() > 0) {
          anyPickedQty = true;
          break;
        }
      }
      if (!anyPickedQty) {
        endBottomButtonProgressDisplay();
        finishTransfer();
        return;
      }
    }
    // The allocation update must succeed before the picking list update starts; the progress
    // display is ended and started again between the two calls.
    B1IO.out().updateReleasedAllocation(pklDoc,
      getItems(),
      d -> {
        endBottomButtonProgressDisplay();
        startBottomButtonProgressDisplay();
        B1IO.out().updatePklDoc(pklDoc,
          getItems(),
          () -> {
            endBottomButtonProgressDisplay();
            pklDoc.maxPlace = maxPlace;
            pklDoc.maxPallet = maxPallet;
            finishTransfer();
          },
          t -> endBottomButtonProgressDisplay(t));
      },
      t -> endBottomButtonProgressDisplay(t));
  }
  
  private void finishTransfer() {
    // Runs after a completed commit. Deleting the local copy makes the next load come from the
    // server. Completeness is judged from the lines as committed, before they are reloaded.
    storage.deletePklLines(pklDoc);
    boolean incomplete = Fn.exists(getItems(), line -> line.getQuantity() < line.openQuantity);
    // Local attachment files are deleted after the upload, and the map is cleared so a second
    // commit does not send them again.
    for (List<B1Attachment> attachments: state.attachmentsByBaseDoc.values()) {
      for (B1Attachment attachment: attachments) Storage.delete(attachment.getFile());
    }
    state.attachmentsByBaseDoc.clear();
    if (incomplete) {
      Alert.show(this, R.string.pkl_lines_alert_transfer_done_incomplete);
    } else {
      // Only a complete pick closes the screen, and only after the alert is dismissed and when
      // stayInPickListAfterPicked is off.
      Alert.show(this, R.string.pkl_lines_alert_transfer_done_complete, () -> {
        if (!Options.opts.stayInPickListAfterPicked) {
        finish();
        }
      });
    }
    // Lines are reloaded from the server at once, replacing the items while the alert is still
    // shown.
    startFetchProgressDisplay();
    B1IO.in().getFullPklLines(pklDoc.docId,
      this::handlePklLines,
      t -> endFetchProgressDisplay(t));
  }
  
  @Override public void handleGS1(GS1 gs) {
    String itemCode = gs.getItemBarcode();
    String serialNumber = gs.getSerialNumber();
    // With global serials off, a GS1 code carrying an item barcode triggers a barcode lookup, and
    // its quantity, batch and serial are kept for handleBarcodes. With global serials on, the
    // serial is looked up by itself instead. Codes matching neither case are ignored.
    if (Str.nonempty(itemCode) && !Options.opts.globalSerials) {
      scannedQuantity = gs.getQuantity();
      scannedBatchNumber = gs.getBatchNumber();
      scannedSerialNumber = gs.getSerialNumber();
      Toast.showLong(this, R.string.pkl_lines_toast_barcode);
      B1IO.in().getBarcodes(itemCode,
        this::handleBarcodes,
        this::reportException);
    } else if (Str.nonempty(serialNumber) && Options.opts.globalSerials) {
      Toast.showLong(this, R.string.pkl_lines_toast_barcode);
      B1IO.in().getGlobalSerial(serialNumber,
        serial -> {
          // The serial must be on hand, belong to an item on the list, and match a line in the
          // same warehouse; quantity input then opens with -1 as quantity and the serial filled
          // in.
          if (serial == null || !serial.isOnHand) {
            Alert.show(this, R.string.error_input_serial_unavailable);
            return;
          }
          if (!Fn.exists(getItems(), it -> it.item.equals(serial.item))) {
            Alert.show(this, R.string.error_input_scanned_item_not_in_list);
            return;
          }
          PklLine realLine = Fn.find(getItems(), line -> line.item.equals(serial.item) && line.warehouse.equals(serial.warehouse));
          if (realLine == null) {
            Alert.show(this, R.string.error_input_serial_not_in_whs);
            return;
          }
          startQuantityInputActivity(realLine, -1, serial.serialNumber, null);
        },
        this::reportException);
    }
  }
  
  @Override public void handleRawTextBarcode(String barcode) {
    Toast.showLong(this, R.string.pkl_lines_toast_barcode);
    // Plain barcodes use the same barcode lookup as GS1 item codes.
    B1IO.in().getBarcodes(barcode,
      this::handleBarcodes,
      this::reportException);
  }
  
  private void handleBarcodes(List<Barcode> barcodes) {
    Toast.cancelCurrent();
    if (barcodes.isEmpty()) {
      Alert.show(this, R.string.error_not_found_barcode);
      return;
    }
    // Only the first barcode found is used. The first line of that item that is not fully picked
    // is preferred; otherwise the first line of that item is used.
    Barcode bc = barcodes.get(0);
    List<PklLine> matchingPklLines = Fn.filter(getItems(), line -> line.item.equals(bc.item));
    PklLine item = Fn.find(matchingPklLines, line -> line.getQuantity() < line.openQuantity);
    if (item == null && !matchingPklLines.isEmpty()) item = matchingPklLines.get(0);
    if (item == null) {
      Alert.show(this, R.string.error_input_scanned_item_not_in_list);
    } else if (Options.opts.quickPicking) {
          handleQuickAdd(item);
      } else {
      if (item.openQuantity == 1 && Objects.equals(item.unit, bc.unit) && !item.useBatches() && !item.useSerials() && !item.useLocations()) {
        handleQuickAdd(item);
      } else {
        startQuantityInputActivity(item, scannedQuantity, scannedSerialNumber, scannedBatchNumber);
      }
    }
  }

  private void handleQuickAdd(PklLine item) {
    // Marks each assigned batch, location or serial as picked at its assigned amount. If the line
    // is still short afterwards, an alert leads to the matching assignment activity. A line
    // without any of these is set to its open quantity.
    if (item.useBatches()) {
      for (Batch batch: item.batches) {
        if (item.useLocations()) {
          for (Location location: batch.locations) {
            location.pickedQuantity = location.assignedQuantity;
          }
        } else batch.setPickedQuantity(batch.getAssignedQuantity());
      }
      if (item.getQuantity() < item.openQuantity) {
        Alert.show(this, R.string.pkl_lines_dialog_message_needs_batch_assignment, () -> {
          startAddBatchesActivity(item, scannedBatchNumber);
        });
      }
    } else if (item.useSerials()) {
      for (Serial serial: item.serials) serial.isPicked = true;
      if (item.getQuantity() < item.openQuantity) {
        Alert.show(this, R.string.pkl_lines_dialog_message_needs_serial_assignment, () -> {
          startAddSerialsActivity(item, scannedSerialNumber);
        });
      }
    } else if (item.useLocations()) {
      for (Location location: item.locations) {
        location.pickedQuantity = location.assignedQuantity;
      }
      if (item.getQuantity() < item.openQuantity) {
        Alert.show(this, R.string.pkl_lines_dialog_message_needs_location_assignment, () -> {
          startAddLocationsActivity(item);
        });
      }
    } else {
      item.setQuantity(item.openQuantity);
    }
    refreshList();
    savePklLines();
    // Scrolls to the line's index in the full item list.
    views.listView.smoothScrollToPosition(getItems().indexOf(item));
  }
  
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.option_add_attachments) {
      startAttachmentsActivity();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  private void startAttachmentsActivity() {
    // With exactly one base document, attachments open directly; otherwise the user picks the
    // document by its number.
    if (state.relatedBaseDocs.size() == 1) {
      startAttachmentsActivity(state.relatedBaseDocs.get(0));
    } else {
      String[] items = new String[state.relatedBaseDocs.size()];
      for (int i = 0; i < items.length; i++) items[i] = state.relatedBaseDocs.get(i).docNum;
      new AlertDialog.Builder(this)
        .setTitle(R.string.pkl_lines_prompt_title_attachments)
        .setItems(items, (d,which) -> { startAttachmentsActivity(state.relatedBaseDocs.get(which)); })
        .show();
    }
  }
  
  private void startAttachmentsActivity(Document baseDoc) {
    // Remembered so the REQUEST_ATTACHMENTS result is stored under the right document.
    state.attachmentsBaseDoc = baseDoc;
    List<B1Attachment> attachments = state.attachmentsByBaseDoc.get(baseDoc);
    startActivityForResult(new IntentEncoder(this, AttachmentsActivity.class)
      .put("image name suffix", baseDoc.docNum)
      .put("attachments", attachments)
      .finish(), REQUEST_ATTACHMENTS);
  }

  /**
   * Highest batch place across all lines; 0 when there are no batches.
   */
  private int maxPlace(List<PklLine> lines) {
    int maxPlace = 0;
    for (PklLine line: lines) {
      for (Batch b: line.batches) {
        maxPlace = Math.max(maxPlace, b.place);
      }
    }
    return maxPlace;
  }

    /**
     * Highest batch pallet across all lines; 0 when there are no batches.
     */
    private int maxPallet(List<PklLine> lines) {
        int maxPallet = 0;
        for (PklLine line: lines) {
            for (Batch b: line.batches) {
                maxPallet = Math.max(maxPallet, b.pallet);
            }
        }
        return maxPallet;
    }
  
  /**
   * Finds the line recorded in onItemClick by its id, and throws when no current item has that id.
   */
  private PklLine getEditedLine() {
    for (PklLine line: getItems()) {
      if (line.lineId == state.editedLineId) return line;
    }
    throw new IllegalStateException("getEditedLine() returned null");
  }

  /**
   * Handle of the pending local save; null when no save is running.
   */
  private AsyncHandle<Void> saveLinesAsyncHandle = null;
  
  private void savePklLines() {
    // Saves a copy of the item list so later changes to the list on the main thread do not change
    // what is written. A newer save cancels a pending one, and the handle is cleared on success or
    // failure.
    List<PklLine> items = new ArrayList<>(getItems());
    if (saveLinesAsyncHandle != null) saveLinesAsyncHandle.tryCancel();
    saveLinesAsyncHandle = Async.run(() -> {
      storage.savePklLines(pklDoc, items);
    }, () -> saveLinesAsyncHandle = null, t -> saveLinesAsyncHandle = null);
  }

  @Override protected boolean isTransactionInProgress() {
    // A pending local save also counts as a transaction in progress.
    return saveLinesAsyncHandle != null || super.isTransactionInProgress();
  }
  
  /**
   * State of this screen: relatedBaseDocs feeds the attachment chooser, attachmentsByBaseDoc holds
   * attachments not yet sent for each document, attachmentsBaseDoc is the document whose
   * attachments are being edited, editedLineId is the line a child activity works on, and
   * lastUsedBatchNumber is the batch suggestion.
   */
  static class State extends ListActivity.State<PklLine> {
    private final List<Document> relatedBaseDocs = new ArrayList<>();
    private final Map<Document, List<B1Attachment>> attachmentsByBaseDoc = new HashMap<>();
    private Document attachmentsBaseDoc;
    private int editedLineId;
    private String lastUsedBatchNumber;
  }
}
