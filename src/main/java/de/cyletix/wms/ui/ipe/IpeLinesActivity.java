/*
 * Line screen for booking against a production order: it builds ige lines from the order's lines
 * and lets the user enter a quantity per line. Lines can be paired with PklLine entries passed in
 * the intent under PKL_LINES. Under COATING it merges coating-powder lines per item, disables
 * deletion and commits straight from the bottom button, bypassing the document editor. Resource
 * lines take a quantity through a dialog and text lines do nothing on click. With
 * ipeWarehouseStock, each item row checks warehouse stock asynchronously.
 */
package de.cyletix.wms.ui.ipe;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.AbstractWorLine;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.ige.IgeLinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.wor.UiUtil;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class IpeLinesActivity extends IgeLinesActivity {

  /**
   * Intent key for the optional PklLine list that createLineBasedOnLine matches against base
   * lines.
   */
  public static final String PKL_LINES = "pkl lines";

  /**
   * One dialog instance reused for every resource-line click.
   */
  private final QuantityDialog resourceQuantityDialog = new QuantityDialog();

  private List<PklLine> pklLines;

  @Override
  protected void onCreate(IntentDecoder decoder) {
    super.onCreate(decoder);


    views.topButton.setVisibility(View.GONE);

    if (Profile.prof == Profile.COATING) {
      setTitle(R.string.module_ipe_coating);
      header.dateTextView.setVisibility(View.GONE);
      header.date2TextView.setVisibility(View.GONE);

      views.bottomButton.setText(R.string.commit);
    } else {
      header.productTextView.setVisibility(View.VISIBLE);
      // The cast assumes the base document is a WorDoc; without a base document the product text
      // is left unset.
      final WorDoc baseDoc = (WorDoc) this.baseDoc;
      if (baseDoc != null)
        header.productTextView.setText(getString(R.string.ipe_lines_text_product, baseDoc.item.code, baseDoc.item.displayName()));
    }

    pklLines = decoder.getModelList(PKL_LINES);
  }

  @Override
  protected boolean allowNonBaseLineItem() {
    return false;
  }

  @Override
  protected boolean canDeleteListItem(int position, IgeLine item) {
    if (Profile.prof == Profile.COATING) {
      return false;
    }
    return super.canDeleteListItem(position, item);
  }

  @Override
  protected Class<?> getListItemEditorActivityClass() {
    return IpeEditLineActivity.class;
  }

  @Override
  protected Class<?> getDocEditorActivityClass() {
    return IpeEditDocActivity.class;
  }

  @Override
  protected String getBaseDocNumText(Document baseDoc) {
    WorDoc baseWorDoc = (WorDoc) baseDoc;

    // Orders in a coating group are labelled by their group code instead of their own number.
    if (Profile.prof == Profile.COATING && baseWorDoc.coatingGroupCode != null) {
      return getString(R.string.coating_order_group, baseWorDoc.coatingGroupCode);
    }

    return getString(R.string.ipe_text_base_doc_num, baseDoc.docNum);
  }

  @Override
  protected List<IgeLine> createLinesBasedOnLines(List<? extends Line<?>> baseLines) {
    if (Profile.prof != Profile.COATING) {
      return super.createLinesBasedOnLines(baseLines);
    }

    // PROFILE.COATING
    baseLines = Fn.filter(baseLines, l -> l.item.isCoatingPowder);
    List<IgeLine> lines = new ArrayList<>(baseLines.size());
    // Lines of the same item merge into the first one kept, summing quantity, issued and open
    // quantity; e.g. two lines of one powder with open 4 and 6 become one line with open 10 at the
    // first line's position.
    for (Line baseLine : baseLines) {
      IgeLine line = Fn.find(lines, l -> l.item.equals(baseLine.item));
      if (line == null) {
        lines.add(new IgeLine(baseLine));
      } else {
        line.worLine.quantity += baseLine.quantity;
        line.worLine.issuedQuantity += baseLine.issuedQuantity;
        line.worLine.openQuantity += baseLine.openQuantity;
      }
    }
    return lines;
  }

  @Override
  protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> resultHandler, ExceptionHandler exceptionHandler) {
    WorDoc worDoc = (WorDoc) baseDoc;

    // Standard orders load their lines from the backend, disassembly orders get one synthetic line
    // built from the order itself, and any other type throws.
    if (worDoc.type == WorDoc.Type.Standard) {

      if (Profile.prof == Profile.COATING && worDoc.coatingGroupCode != null) {
        // A coating group loads lines by the group code rather than the order id.
        B1IO.in().getWorGroupLines(worDoc.coatingGroupCode, resultHandler::run, exceptionHandler);
      } else {
        // By-product lines are filtered out before the handler receives the list.
        B1IO.in().getWorLines(worDoc.docId, true, list -> resultHandler.run(Fn.filter(list, l -> !l.isByProduct())), exceptionHandler);
      }
    } else if (worDoc.type == WorDoc.Type.Disassembly) {
      // Fake line based on WorDoc
      List<WorLine> worLines = Collections.singletonList(new WorLine(worDoc));
      resultHandler.run(worLines);

    } else {
      throw new IllegalArgumentException("Unknown production order type: " + worDoc.type);
    }
  }

  @Override
  protected IgeLine createNewListItem() {
    return new IgeLine();
  }

  @Override
  protected IgeLine createLineBasedOnLine(Line<?> baseLine) {
    // Pairing uses equals on the base line; without a list or without a match the PklLine is null.
    PklLine pklLine = pklLines == null ? null : Fn.find(pklLines, line -> line.baseLine.equals(baseLine));

    return new IgeLine(baseLine, pklLine);
  }

  @Override
  protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> resultHandler, ExceptionHandler exceptionHandler) {
    // Orders have no text lines; the empty list is still posted to the main loop, so the handler
    // runs later as a callback instead of immediately.
    Async.runOnMainLoop(resultHandler, Collections.emptyList());
  }

  @Override
  protected void prepareView(ListItemView<LineViews, IgeLine> view) {
    LineViews views = view.views;
    IgeLine line = view.item;

    // Reset first because recycled rows may hold state from a previous line.
    UiUtil.resetLineView(view, views);

    if (line.isItemLine()) {
      super.prepareView(view);
      if (Profile.prof == Profile.ICE) {
        // ICE shows code and name together, e.g. "A100: Widget", and hides the separate name view.
        views.itemCodeTextView.setText(String.format("%s: %s", line.item.code, line.item.name));
        views.itemNameTextView.setVisibility(View.GONE);
      }
    } else {
      UiUtil.prepareNonItemLineView(view, views, line.worLine);
    }

    if (Options.opts.ipeWarehouseStock) {
      CheckWarehouse(views, line);
    }
  }

  private void CheckWarehouse(LinesActivity.LineViews views, IgeLine line) {
    views.CheckWarehouseTextView.setVisibility(View.GONE);
    // Tagging with the line lets the asynchronous stock callback skip rows that were rebound to
    // another line; non-item lines keep the warning hidden.
    views.CheckWarehouseTextView.setTag(line);

    if (line.isItemLine()) {
      B1IO.in().getWarehouseStock(line.item.code, warehouses -> {
        for (WarehouseStock ware : warehouses) {
          if (Objects.equals(ware.warehouse.code, line.warehouse.code)) {
            if (ware.available < line.openQuantity && views.CheckWarehouseTextView.getTag() == line) {
              views.CheckWarehouseTextView.setVisibility(View.VISIBLE);
            }
          }
        }
      }, this::endFetchProgressDisplay);
    }
  }


  @Override
  protected void onItemClick(int position, View view, int id, IgeLine line) {
    if (line.isItemLine()) {
      if (Profile.prof == Profile.COATING) {
        // COATING bypasses the superclass click and opens quantity input directly for the line's
        // item, unit and warehouse.
        showQuantityInputActivity(line.item, line.unit, -1.0, line.warehouse, true, null, null, null, null, null, false, null);
      } else {
        super.onItemClick(position, view, id, line);
      }

    } else {
      AbstractWorLine worLine = line.worLine;
      switch (worLine.type) {
        case Resource:

          // The dialog starts at the line's open quantity; the entered quantity is stored on the
          // line and the list is refreshed to show it.
          resourceQuantityDialog.show(this, worLine.resource, line.openQuantity, (quantity, unit) -> {
            line.setQuantity(quantity);
            refreshList();
          });

          break;
        case Text:
          break;
        default:
          // Any other non-item line type throws.
          throw new RuntimeException("Invalid production order line type.");
      }
    }


  }

  @Override
  protected void onItemLongClick(int position, View view, int id, IgeLine line) {
    if (line.isItemLine()) {
      super.onItemLongClick(position, view, id, line);
    }
  }

  @Override
  public void onClickBottomButton(View v) {
    // Without the shortcut, the normal path through the document editor is taken.
    if (!skipEditDocActivity()) {
      super.onClickBottomButton(v);
      return;
    }

    // Directly complete the order
    if (Fn.all(getItems(), line -> line.getQuantity() == 0)) {
      // Every line is at zero, so there is nothing to book: finishing empty is only offered when
      // allowEmptyBooking is true, and otherwise an error is shown.
      if (allowEmptyBooking())
        Alert.prompt(this, R.string.ipe_lines_prompt_empty_booking, this::finish);
      else
        Alert.show(this, R.string.ipe_lines_error_no_lines);
      return;
    }

    // Some lines are at zero, so the user confirms a partial booking first; sendIge then leaves
    // those lines out.
    if (Fn.exists(getItems(), line -> line.getQuantity() == 0)) {
      Alert.prompt(this, R.string.ipe_lines_prompt_partial_booking, this::sendIge);
    } else {
      sendIge();
    }

  }

  protected boolean skipEditDocActivity() {
    return Profile.prof == Profile.COATING;
  }

  private void sendIge() {
    // Only lines with a positive quantity are sent; e.g. quantities 2, 0 and 1 send two lines.
    List<IgeLine> lines = Fn.filter(getItems(), line -> line.getQuantity() > 0);

    startBottomButtonProgressDisplay();
    // Progress display ends on both success and failure; on success an alert is shown and the
    // screen closes after it.
    B1IO.out().createDocument(createDoc(), lines, () -> {
      endBottomButtonProgressDisplay();
      Alert.show(this, R.string.alert_transfer_done, this::finish);
    }, this::endBottomButtonProgressDisplay);
  }

  protected IgeDoc createDoc() {
    IgeDoc doc = new IgeDoc();
    doc.date = new Date();

    Login login = RuntimeStorage.get().getLogin();
    doc.user = login.userId;
    // The employee id is set only when the login belongs to the current company, while the user id
    // is always set.
    if (login.isEmployeeOf(Settings.get().currentCompany)) {
      doc.employeeId = login.sapEmpId;
    }
    return doc;
  }

  /**
   * Returns false here; subclasses can override it to allow finishing without any quantities.
   */
  protected boolean allowEmptyBooking() {
    return false;
  }
}
