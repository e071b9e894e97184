/*
 * Final step that can close the PPC task. Under the DOPA profile it finishes at once while the
 * task has open quantity. Otherwise a checkbox decides whether to close. Whether the document is
 * closed too depends on the task's stage and the step's action params, and a warning is shown when
 * it will be. Continue either closes via B1IO and then finishes, or just finishes.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;

public class PpcCloseTaskActivity extends BaseActivity<BaseActivity.State> implements PpcExecutionStep {

    private static class Views extends ViewsDeclarator {
        private CheckBox closeCheckBox;
        private TextView closeCheckBoxTextView;
        private TextView warningTextView;
    }

    private Views views;

    private PpcTask ppcTask;
    private boolean closeDocument;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_ppc_step_close);
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        StepData stepData = decoder.getModel(PPC_STEP_DATA);
        StepConfig config = stepData.config;
        ppcTask = stepData.task;

        // Finishing here returns before any view is set up, so the step ends without asking the
        // user.
        if (shouldSkip()) {
            finish();
            return;
        }

        views.closeCheckBox.setChecked(config.hasActionParam("checkedByDefault"));
        // Tapping the label toggles the checkbox too, so the whole row acts as one control.
        views.closeCheckBoxTextView.setOnClickListener(view -> views.closeCheckBox.toggle());

        // A task without a stage always closes the document; with a stage, only the last stage
        // can, and only with one of the two action params; otherwise closeDocument keeps its
        // default of false.
        if (ppcTask.stage == null) {
            closeDocument = true;
        } else {
            if (ppcTask.isLastStage) {
                closeDocument = config.hasActionParam("closeDocIfLast")
                        || config.hasActionParam("closeDocIfLastStage");
            }
        }

        if (closeDocument) {
            views.warningTextView.setVisibility(View.VISIBLE);
        }
    }

    private boolean shouldSkip() {
        if (Profile.prof != Profile.DOPA) {
            return false;
        }
        // Skip while the task still has open quantity:
        return ppcTask.dopaTotalOpenQty > 0d;
    }

    public void onClickContinueButton(View v) {
        if (views.closeCheckBox.isChecked()) {
            showProgressDialog();
            // On failure only the dialog is dismissed and the screen stays open, so the user can
            // press continue again.
            B1IO.out().closePpcTask(
                    ppcTask, closeDocument,
                    () -> {
                        dismissProgressDialog();
                        finish();
                    },
                    this::dismissProgressDialog
            );
        } else {
            finish();
        }
    }

}
