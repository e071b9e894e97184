/*
 * Step that asks for values of the process parameters named in the step's action params. It loads
 * all parameter configs, then for each action param with a matching config adds a bold title and
 * either a free-text field or a spinner of valid values. Continue requires every field and spinner
 * to be filled. It then sends the params one by one, each only after the previous one succeeded,
 * and finishes after the last. Going back asks to cancel the step instead.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.ppc.DataType;
import de.cyletix.wms.models.ppc.ParamConfig;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PpcFillParamsActivity extends BaseActivity<BaseActivity.State> implements PpcExecutionStep {

    private static class Views extends ViewsDeclarator {
        LinearLayout paramsLayout;
    }

    private Views views;
    private StepData stepData;
    private StepConfig stepConfig;

    /**
     * The send queue, in action-param order; its head is removed only after a successful send, so
     * after a failure the next continue resumes with the param that failed.
     */
    private final List<ParamConfig> unsentParams = new ArrayList<>();
    /**
     * Keyed by param id; each queued param has its input in exactly one of these two maps, which
     * sendParams relies on to find its value.
     */
    private final Map<String, EditText> editTexts = new HashMap<>();
    private final Map<String, Spinner<String>> spinners = new HashMap<>();

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_ppc_fill_params);
        // Called before any field exists; handleParamConfig later calls it again with the
        // generated fields.
        setAllEditTexts();
        stepData = decoder.getModel(PPC_STEP_DATA);
        stepConfig = stepData.config;

        views = new Views().init(this);

        showProgressDialog();
        B1IO.in().getPpcParamConfig(
                configs -> {
                    dismissProgressDialog();
                    handleParamConfig(configs);
                },
                this::reportExceptionAndFinish
        );
    }

    private void handleParamConfig(List<ParamConfig> configs) {
        for (String paramId : stepConfig.actionParams()) {
            // An action param with no matching config is skipped silently and gets no input.
            ParamConfig paramConfig = Fn.find(configs, config -> config.id.equals(paramId));
            if (paramConfig == null) {
                continue;
            }
            unsentParams.add(paramConfig);
            addTitleTextView(paramConfig);
            // A param with no valid values, whether null or empty, gets a free-text field;
            // otherwise it gets a spinner of those values.
            if (paramConfig.validValues == null || paramConfig.validValues.isEmpty()) {
                addEditText(paramConfig);
            } else {
                addSpinner(paramConfig);
            }
        }
        // Get all edit texts in layout order:
        List<EditText> editTexts = Fn.mapAndFilter(
                views.paramsLayout.getTouchables(),
                view -> (view instanceof EditText) ? (EditText) view : null
        );
        setAllEditTexts(editTexts);
        if (!editTexts.isEmpty()) {
            showKeyboard(editTexts.get(0));
        }
    }

    private void addTitleTextView(ParamConfig config) {
        TextView textView = new TextView(this);
        textView.setText(config.name);
        Util.setTextSize(textView, R.dimen.text_medium);
        textView.setTypeface(null, Typeface.BOLD);
        addView(textView);
    }

    private void addEditText(ParamConfig config) {
        EditText editText = new EditText(this);
        // Set input type:
        if (config.dataType == DataType.Text) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (config.dataType == DataType.Number) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        addView(editText);
        editTexts.put(config.id, editText);
    }

    private void addSpinner(ParamConfig config) {
        Spinner<String> spinner = new Spinner<>(this, null);
        List<String> items = new ArrayList<>();
        // The placeholder at position 0 is what onClickContinueButton rejects as no selection.
        items.add(getString(R.string.spinner_placeholder));
        items.addAll(config.validValues);
        spinner.setItems(items, config.defaultValue);
        addView(spinner);
        spinners.put(config.id, spinner);
    }

    private void addView(View view) {
        views.paramsLayout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    //<editor-fold desc="Click listeners">

    public void onClickContinueButton(View view) {
        // A spinner still on its placeholder or an empty field blocks sending, with the same
        // message for both.
        for (Spinner<String> spinner : this.spinners.values()) {
            if (spinner.getSelectedItemPosition() == 0) {
                Toast.showShort(this, R.string.error_inputs);
                return;
            }
        }
        for (EditText editText : this.editTexts.values()) {
            if (editText.length() == 0) {
                Toast.showShort(this, R.string.error_inputs);
                return;
            }
        }
        hideKeyboard();

        showProgressDialog();
        sendParams();
    }

    private void sendParams() {
        // Each successful send removes the head and recurses, so an empty queue means all params
        // were sent and the step can finish.
        if (unsentParams.isEmpty()) {
            dismissProgressDialog(this::finish);
            return;
        }
        ParamConfig param = unsentParams.get(0);
        String paramValue;
        if (this.editTexts.containsKey(param.id)) {
            paramValue = this.editTexts.get(param.id).getText().toString();
        } else if (this.spinners.containsKey(param.id)) {
            paramValue = this.spinners.get(param.id).getSelectedItem();
        } else {
            // Every queued param was given a field or a spinner in handleParamConfig, so this
            // branch should not be reached.
            throw new RuntimeException("Cannot happen.");
        }
        B1IO.out().sendPpcParam(
                -1,
                stepData.userInfo, stepData.resource.code,
                stepData.task.docId, stepData.task.baseDocId,
                param.id, paramValue,
                () -> {
                    unsentParams.remove(0);
                    sendParams();
                },
                this::dismissProgressDialog
        );
    }

    //</editor-fold>

    // Navigation:

    @Override
    protected void navigateBack() {
        // Back does not simply close the screen; it asks for confirmation and then cancels the
        // step with RESULT_FIRST_USER.
        PpcUiUtil.promptForStepCancellation(this);
    }

}
