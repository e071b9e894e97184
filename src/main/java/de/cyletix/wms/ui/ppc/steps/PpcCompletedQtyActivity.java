/*
 * Step where the user reports completed and discarded quantity for the task's current stage. It
 * shows the item and the task's quantities. Depending on the "overwriteQty" action param, inputs
 * replace the stage totals or are added to them. Discard reasons are loaded into a spinner whose
 * first entry is a placeholder. Continue checks against over-delivery, requires a reason where
 * discards are involved, then sends the new totals to B1IO and finishes on success.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

public class PpcCompletedQtyActivity extends BaseActivity<BaseActivity.State> implements PpcExecutionStep {

    @Override
    protected EditText firstActiveEditText() {
        return views.completedQtyEditText;
    }

    static class Views extends ViewsDeclarator {
        TextView itemTextView;
        TextView quantitiesTextView;
        TextView inputTitleTextView;
        EditText completedQtyEditText;
        EditText discardedQtyEditText;
        Spinner<String> discardReasonSpinner;
        Button continueButton;
    }

    private StepData stepData;
    private Views views;
    private PpcTask ppcTask;
    /**
     * These three hold the task's totals when the screen opened; onClickContinue computes new
     * totals from them.
     */
    private double totalQuantity;
    private double completedQuantity;
    private double discardedQuantity;
    private boolean overwriteQuantity;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_ppc_step_completed_qty);
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        stepData = decoder.getModel(PPC_STEP_DATA);
        ppcTask = stepData.task;

        views.itemTextView.setText(getString(R.string.ppc_comp_qty_text_item, ppcTask.item.code, ppcTask.item.displayName()));

        totalQuantity = ppcTask.taskTotalQty;
        completedQuantity = ppcTask.taskCompletedQty;
        discardedQuantity = ppcTask.taskDiscardedQty;
        double openQuantity = ppcTask.taskOpenQty;

        String completedText = Profile.prof == Profile.DOPA ?
                NF.format(completedQuantity + discardedQuantity) : // Quantity input == completed + discarded
                NF.format(completedQuantity); // Quantity input == completed
        views.quantitiesTextView.setText(getString(
                R.string.ppc_comp_qty_text_quantities,
                completedText, NF.format(totalQuantity), NF.format(openQuantity)
        ));

        // In overwrite mode the inputs become the new totals; otherwise they are added to the
        // current ones.
        this.overwriteQuantity = stepData.config.hasActionParam("overwriteQty");
        views.inputTitleTextView.setText(this.overwriteQuantity ?
                R.string.ppc_comp_qty_text_input_title_set : R.string.ppc_comp_qty_text_input_title_add);

        StepConfig stepConfig = stepData.config;
        if (stepConfig.hasActionParam("preFillQty")) {
            // With total 10 and open 6, overwrite mode fills in 10 and add mode fills in 6.
            double prefillValue = overwriteQuantity ? totalQuantity : openQuantity;
            views.completedQtyEditText.setText(NF.format(prefillValue));
            // Moves the cursor to the end so typing continues after the filled-in number.
            views.completedQtyEditText.setSelection(views.completedQtyEditText.length());
        } else if (overwriteQuantity) {
            views.completedQtyEditText.setText(NF.format(completedQuantity));
            views.completedQtyEditText.setSelection(views.completedQtyEditText.length());
            views.discardedQtyEditText.setText(NF.format(discardedQuantity));
        }

        views.continueButton.setOnClickListener(v -> this.onClickContinue());

        showProgressDialog();
        B1IO.in().getPpcDiscardReasons(
                reasons -> dismissProgressDialog(() -> {
                    // The placeholder is put at position 0, which onClickContinue treats as no
                    // reason chosen.
                    List<String> items = new ArrayList<>(reasons.size() + 1);
                    items.add(getString(R.string.quantity_input_spinner_please_select));
                    items.addAll(reasons);
                    views.discardReasonSpinner.setItems(items);
                }),
                this::dismissProgressDialog
        );

    }

    private void onClickContinue() {
        double completedInput = NF.parseDouble(views.completedQtyEditText);
        double discardedInput = NF.parseDouble(views.discardedQtyEditText);

        // For add operations, should take into account the quantity and discard qty of the stage line:
        double completedTotal = overwriteQuantity ? completedInput : completedInput + this.completedQuantity;
        double discardedTotal = overwriteQuantity ? discardedInput : discardedInput + this.discardedQuantity;

        if (checkOverQty(completedTotal, discardedTotal)) {
            Alert.show(this, R.string.error_input_over_qty_expected);
            return;
        }
        // A reason is required whenever the total discarded quantity is above zero. This holds
        // even if nothing new was discarded this time, for example when 2 were discarded before
        // and the input is 0. It is also required whenever the discarded total changes.
        if (discardedTotal > 0d || discardedTotal != discardedQuantity) {
            if (views.discardReasonSpinner.getSelectedItemPosition() == 0) {
                Alert.show(this, R.string.quantity_input_error_select_discard_reason);
                return;
            }
        }

        if (overwriteQuantity) {
            // Turns the overwrite input into the change in discards: 2 before and 5 entered gives
            // 3, and 2 before and 0 entered gives -2.
            discardedInput -= discardedQuantity;
        }

        // No discard info is sent when the discarded amount did not change; otherwise it is the
        // chosen reason with the change, such as a reason followed by (3).
        String discardInfo = discardedInput == 0d ? null : String.format("%s (%s)",
                views.discardReasonSpinner.getSelectedItem(), NF.format(discardedInput)
        );

        showProgressDialog();
        // Totals, not changes, are sent for the stage; the stage must be non-null here. On failure
        // only the dialog is dismissed, so the user can retry.
        B1IO.out().updatePpcStageCompletedQty(
                ppcTask, ppcTask.stage.localId, completedTotal, discardedTotal,
                stepData.userInfo, discardInfo,
                () -> dismissProgressDialog(this::finish),
                this::dismissProgressDialog
        );
    }

    //<editor-fold desc="Options Menu">

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_ppc_completed_qty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_add_attachments) {
            // Opens the attachments screen for this task; this screen stays open underneath.
            startActivity(new IntentEncoder(this, AttachmentsActivity.class)
                    .put("object with attachments", ppcTask)
                    .finish()
            );
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //</editor-fold>

    //<editor-fold desc="Helpers">

    private boolean checkOverQty(double completedTotal, double discardedTotal) {
        // With total 10, completing 8 and discarding 3: DOPA rejects it because 11 > 10, while
        // other profiles at a later stage accept it because only 8 is compared; a first stage is
        // never rejected there.
        if (Profile.prof == Profile.DOPA) {
            return completedTotal + discardedTotal > totalQuantity;
        } else {
            if (ppcTask.isFirstStage) {
                return false;
            } else {
                return completedTotal > totalQuantity;
            }
        }
    }

    //</editor-fold>

}
