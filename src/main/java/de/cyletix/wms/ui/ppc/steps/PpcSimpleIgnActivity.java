/*
 * Books a production goods receipt for the task's item from an entered completed quantity and an
 * optional discarded quantity. onFirstCreate builds the receipt line from the task and uses the
 * task's open quantity as the limit. tryFinish reads both quantities into fields, and the
 * discard-reason and zero-quantity overrides depend on those fields. When a document is needed it
 * is created first; for tasks with a stage, the stage's cumulative completed and discarded totals
 * are then written, and success is only reported after that.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.ign.IgnQuantityInputActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.List;

/**
 * Simple goods receipt - just enter a quantity.
 */
public class PpcSimpleIgnActivity extends IgnQuantityInputActivity
    implements PpcExecutionStep {

  private PpcTask ppcTask;
  private StepData stepData;

  private double completedQty;
  private double discardedQty;

  /**
   * Empty override: the receipt line is built from the task in onFirstCreate instead.
   */
  @Override
  protected void initialize(IntentDecoder decoder) {}

  @Override
  protected void onFirstCreate(IntentDecoder decoder) {
    stepData = decoder.getModel("ppc step data");
    ppcTask = stepData.task;
    state.line = new IgnLine(new WorLine(ppcTask));
    openQuantity = ppcTask.taskOpenQty;
    initializeLayout(state.line);

    // With the preFillQty action parameter, the quantity field starts at the full open quantity.
    if (stepData.config.hasActionParam("preFillQty")) {
      setQuantity(openQuantity);
    }
  }

  @Override
  protected void initializeLayout(IgnLine line) {
    super.initializeLayout(line);

    views.discardedQtyInputLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.options_ppc_simple_ign, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.option_add_attachments) {
      startActivity(new IntentEncoder(this, AttachmentsActivity.class)
          .put("object with attachments", ppcTask)
          .finish());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean discardReasonNeeded() {
    // A discard reason is only required once a non-zero discarded quantity has been entered.
    return discardedQty != 0;
  }

  @Override
  protected boolean discardReasonSpinnerEnabled(IgnLine line) {
    return true;
  }

  @Override
  protected boolean zeroQuantityAllowed() {
    // A zero completed quantity is accepted only when something was discarded, so a pure discard
    // booking can be made.
    return discardedQty != 0;
  }

  @Override
  protected void tryFinish() {
    // Both values are parsed before the checks so that discardedQty reflects the current input
    // when the overrides above are consulted.
    completedQty = NF.parseDouble(views.quantityEditText);
    discardedQty = NF.parseDouble(views.discardedQtyEditText);

    if (checkOverQuantity()) {
      failFinish(R.string.error_input_over_qty_expected);
      return;
    }

    super.tryFinish();
  }

  private boolean checkOverQuantity() {
    // Tasks without a stage, and first stages, are never limited by the open quantity.
    if (ppcTask.stage == null || ppcTask.isFirstStage)
      return false;

    // Under DOPA the discarded amount counts against the limit too. With 10 open, 8 completed and
    // 3 discarded, 11 > 10 fails under DOPA, while other profiles only compare 8 to 10 and pass.
    if (Profile.prof == Profile.DOPA) {
      return completedQty + discardedQty > openQuantity;
    } else {
      return completedQty > openQuantity;
    }
  }

  @Override
  protected void succeedFinish() {
    // With nothing completed, no receipt document is created. Only the stage totals are updated,
    // if the task has a stage.
    if (completedQty == 0) {
      if (ppcTask.stage == null) {
        alertSuccessAndFinish();
      } else {
        updateStageCompletedQuantity();
      }
      return;
    }

    IgnDoc doc = new IgnDoc();
    // The document records the logged-in user. The employee id is added only when the login
    // belongs to the currently selected company.
    Login login = RuntimeStorage.get().getLogin();
    doc.user = login.userId;
    if (login.isEmployeeOf(Settings.get().currentCompany))
      doc.employeeId = login.sapEmpId;
    doc.ppcUser = stepData.userInfo;

    List<IgnLine> lines = Collections.singletonList(state.line);

    B1IO.out().createDocument(doc, lines,
        () -> {
          if (ppcTask.stage == null) {
            alertSuccessAndFinish();
          } else {
            updateStageCompletedQuantity();
          }
        },
        this::failFinish);
  }

  private void updateStageCompletedQuantity() {
    // The totals written are cumulative: a task with 5 already completed plus 3 entered now sends
    // 8.
    double totalCompletedQty = ppcTask.completedQty + completedQty;
    double totalDiscardedQty = ppcTask.taskDiscardedQty + discardedQty;
    // The reason is the selected spinner text followed by the discarded quantity in parentheses.
    // It is null when nothing was discarded.
    String discardReason = discardedQty == 0 ? null :
        String.format("%s (%s)",
            views.discardReasonSpinner.getSelectedItem(),
            NF.format(discardedQty));

    B1IO.out().updatePpcStageCompletedQty(
        ppcTask, ppcTask.stage.localId,
        totalCompletedQty,
        totalDiscardedQty,
        stepData.userInfo,
        discardReason,
        this::alertSuccessAndFinish,
        this::failFinish);
  }

  private void alertSuccessAndFinish() {
    Alert.show(this,
        R.string.alert_transfer_done,
        this::finish);
  }
}
