/*
 * Runs the production warehouse-transfer step for a single item fixed by the task, moving it from
 * one warehouse to another. The source and target warehouses come from the step's action
 * parameters. onFirstCreate builds one transfer line and chains three fetches (open quantity, then
 * serials, then batches) into the shared state. Under the DIAMOND profile, clicks, the quantity
 * dialog and the bottom button take their own path: the first fetched serial or batch is attached
 * to the line, and after the transfer document is created that serial or batch number is changed.
 * Under other profiles the inherited transfer flow is used.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;
import android.view.ViewGroup;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.ui.wtr.WtrLinesActivity;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

/**
 * Production inventory transfer without selecting items (item is
 * defined by the task).
 */
public class PpcProdWtrActivity extends WtrLinesActivity<PpcProdWtrActivity.State>
    implements PpcExecutionStep {

  /**
   * Persisted screen state: both warehouses are resolved once from the step parameters, and both
   * candidate lists are filled by the fetch chain in onFirstCreate.
   */
  static class State extends WtrLinesActivity.State {
    private Warehouse fromWarehouse;
    private Warehouse toWarehouse;

    /**
     * Only the first element of each list is ever used: it is attached to the line and later
     * renamed.
     */
    private List<Serial> serials;
    private List<Batch> batches;
  }

  private static class HeaderViews extends ViewsDeclarator {
    private ViewGroup attrTableLayout;
  }

  /**
   * A single dialog instance is reused for serial entry.
   */
  private final TextInputDialog batchOrSerialDialog = new TextInputDialog();

  private StepData stepData;
  private PpcTask ppcTask;
  private StepConfig stepConfig;

  @Override
  protected Class<State> getStateClass() {
    return State.class;
  }

  @Override
  protected void onCreate(IntentDecoder decoder) {
    super.onCreate(decoder);
    // The top button is hidden because the line and its item come from the task, not from user
    // selection.
    views.topButton.setVisibility(View.GONE);

    stepData = decoder.getModel("ppc step data");
    stepConfig = stepData.config;
    ppcTask = stepData.task;

    setTitle(stepConfig.title);

    HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
    // The attribute table is filled only when the step config asks for it. Otherwise it is hidden.
    if (stepConfig.showAttributes) {
      List<AttrConfig> attrCfg = stepData.attrConfig;
      PpcUiUtil.PositionGetter stepPos = c -> c.positionInSteps;
      AttrValue[] stepVals = ppcTask.stepAttributes;
      PpcUiUtil.fillAttrTitles(views.headerFrame, attrCfg, stepPos, stepVals);
      PpcUiUtil.fillAttrs(views.headerFrame, attrCfg, stepPos, stepVals, ppcTask);
    } else {
      headerViews.attrTableLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onFirstCreate(IntentDecoder decoder) {
    super.onFirstCreate(decoder);

    String[] params = stepConfig.actionParams();
    // The first parameter names the source warehouse and the second names the target. Any extra
    // parameters are ignored.
    if (params.length < 2) {
      reportExceptionAndFinish(new Exception("Bad step config parameter."));
      return;
    }

    state.fromWarehouse = B1IO.in().getWarehouse(params[0]);
    state.toWarehouse = B1IO.in().getWarehouse(params[1]);

    if (state.fromWarehouse == null || state.toWarehouse == null) {
      reportExceptionAndFinish(new Exception("Warehouse not found."));
      return;
    }

    // The line carries the task's item in its stock unit, so quantities match the open quantity
    // fetched below.
    WtrLine line = new WtrLine();
    line.item = ppcTask.item;
    line.warehouse = state.fromWarehouse;
    line.warehouseTo = state.toWarehouse;
    line.setUnit(ppcTask.item.unitStock);

    startFetchProgressDisplay();

    // The fetches are nested so each starts only after the previous one succeeds. The line is
    // added once its open quantity is known. Any failure reports the error and closes the screen.
    B1IO.in().getOpenProdWtrQuantity(ppcTask,
        openQty -> {
          line.openQuantity = openQty;
          addItem(line);

          B1IO.in().getSerialsForProdWtr(ppcTask.baseDocId,
              serials -> {
                state.serials = serials;

                B1IO.in().getBatchesForProdWtr(ppcTask.baseDocId,
                    batches -> {
                      state.batches = batches;
                      // The progress display stays up until the batch list, the last piece of
                      // state, has arrived.
                      endFetchProgressDisplay();
                    },
                    this::reportExceptionAndFinish);
              },
              this::reportExceptionAndFinish);
        },
        this::reportExceptionAndFinish);
  }

  @Override
  protected int headerLayout() {
    return R.layout.header_ppc_generic_step;
  }

  @Override
  protected Class<?> getSerialsActivityClass() {
    return PpcProdWtrSerialsActivity.class;
  }

  @Override
  protected void prepareView(ListItemView<LinesActivity.LineViews, WtrLine> view) {
    super.prepareView(view);

    LinesActivity.LineViews v = view.views;
    WtrLine l = view.item;

    // Shows the entered quantity against the open quantity in the line's unit.
    v.quantityTextView.setText(NF.format(
        l.getQuantity(), l.openQuantity, l.unitName));
  }

  @Override
  protected void onItemClick(int position, View view, int id, WtrLine line) {
    // Every profile other than DIAMOND keeps the inherited click behaviour.
    if (Profile.prof != Profile.DIAMOND) {
      super.onItemClick(position, view, id, line);
      return;
    }

    // For serial-managed items the dialog is prefilled with the first fetched serial number, which
    // the user can overwrite.
    if (line.useSerials()) {
      batchOrSerialDialog.show(this,
          R.string.ppc_prod_wtr_dialog_title_serial,
          sNum -> handleSerialNumber(line, sNum));

      if (!state.serials.isEmpty())
        batchOrSerialDialog.setText(state.serials.get(0).serialNumber);
      return;
    }

    // Batch-managed items go through the quantity dialog, which quantityDialogFinished handles
    // below.
    if (line.useBatches()) {
      showQuantityDialog(line);
      return;
    }

    // plain, no batches or serials
    super.onItemClick(position, view, id, line);
  }

  private void handleSerialNumber(WtrLine line, String serialNumber) {
    if (state.serials.isEmpty()) {
      Alert.show(this, R.string.ppc_prod_wtr_error_no_serials);
      return;
    }
    // The line is reduced to exactly one serial: the first fetched serial object, renamed to the
    // entered text.
    line.serials.clear();
    Serial serial = state.serials.get(0);
    serial.serialNumber = serialNumber;
    line.serials.add(serial);
    refreshList();
  }

  @Override
  protected void quantityDialogFinished(WtrLine line, double qty, Unit unit) {
    // Only batch-managed lines take this path. The others keep the inherited quantity handling.
    if (!line.useBatches()) {
      super.quantityDialogFinished(line, qty, unit);
      return;
    }
    if (state.batches.isEmpty()) {
      Alert.show(this, R.string.ppc_prod_wtr_error_no_batches);
      return;
    }
    line.batches.clear();
    Batch batch = state.batches.get(0);
    // The entered qty and unit are not used here. The first batch is assigned the line's full open
    // quantity, for example 12 when 12 are open.
    batch.setAssignedQuantity(line.openQuantity);
    line.batches.add(batch);
    refreshList();
  }

  @Override
  public void onClickBottomButton(View v) {

    // The custom path only applies with the DIAMOND profile and at least one line, because
    // getItem(0) is read below.
    if (Profile.prof != Profile.DIAMOND || getItems().isEmpty()) {
      super.onClickBottomButton(v);
      return;
    }

    WtrLine line = getItem(0);

    // A zero quantity books nothing. The user may confirm and leave the step without creating a
    // document.
    if (line.getQuantity() == 0) {
      Alert.prompt(this, R.string.ppc_mats_wtr_prompt_empty_booking,
          this::finish);
      return;
    }

    // The progress display is started here and ended only by the failure callbacks, while success
    // finishes the activity.
    if (line.useSerials()) {
      startBottomButtonProgressDisplay();
      finishWithSerialNumber();
      return;
    }

    if (line.useBatches()) {
      startBottomButtonProgressDisplay();
      finishWithBatchNumber();
      return;
    }

    super.onClickBottomButton(v);
  }

  private void finishWithSerialNumber() {
    // The serial number is changed only after the transfer document has been created. A failure in
    // either call ends the progress display and leaves the screen open.
    B1IO.out().createDocument(makeWtrDoc(), getItems(),
        () -> {
          Serial s = getItem(0).serials.get(0);
          B1IO.out().changeSerialNumber(
              s.id, s.serialNumber, null, null,
              "autogenerated/blade",
              null, null, null,
              this::finish,
              this::endBottomButtonProgressDisplay);
        },
        this::endBottomButtonProgressDisplay);
  }

  private void finishWithBatchNumber() {
    // Same order as the serial case: create the document first, then change the number of the
    // line's single batch.
    B1IO.out().createDocument(makeWtrDoc(), getItems(),
        () -> {
          Batch b = getItem(0).batches.get(0);
          B1IO.out().changeBatchNumber(
              b.id, "autogenerated/wire",
              this::finish,
              this::endBottomButtonProgressDisplay);
        },
        this::endBottomButtonProgressDisplay);
  }

  @Override
  protected WtrDoc makeWtrDoc() {
    // The document is linked to the production task's document and user, and its comment includes
    // the task's document number.
    WtrDoc doc = new WtrDoc();
    doc.ppcDocId = ppcTask.docId;
    doc.comments = getString(R.string.ppc_prod_wtr_text_doc_comment, ppcTask.docNum);
    doc.ppcUser = stepData.userInfo;
    return doc;
  }

  @Override
  protected void navigateBack() {
    // Leaving this step goes through the shared step-cancellation prompt instead of closing
    // directly.
    PpcUiUtil.promptForStepCancellation(this);
  }

  @Override
  protected boolean skipEditDocActivity() {
    return true;
  }

}
