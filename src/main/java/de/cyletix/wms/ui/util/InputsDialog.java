/*
 * Shows one labelled input row per InputDefinition, and on OK hands the handler a map from each
 * definition's id to the typed text or chosen spinner item. show stores the definitions and
 * handlers in fields and builds the rows in definition order; finish and cancel read those fields
 * later. An instance therefore serves one dialog at a time, and a new show replaces the previous
 * state.
 */
package de.cyletix.wms.ui.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputsDialog {

    private final BaseActivity<?> context;
    /**
     * Row i of inputsLayout belongs to entry i of this list, and finish relies on that pairing.
     */
    private List<InputDefinition> inputDefinitions;
    private LinearLayout inputsLayout;
    private FinishHandler finishHandler;
    private Runnable cancelHandler;

    public interface FinishHandler {
        void onFinish(Map<String, String> inputIdToValue);
    }

    public InputsDialog(final BaseActivity<?> context) {
        this.context = context;
    }

    public void show(final int titleId, final List<InputDefinition> inputDefinitions, final FinishHandler finishHandler) {
        show(titleId, inputDefinitions, finishHandler, null);
    }

    public void show(final int titleId, final List<InputDefinition> inputDefinitions, final FinishHandler finishHandler, final Runnable cancelHandler) {
        this.inputDefinitions = inputDefinitions;
        this.finishHandler = finishHandler;
        this.cancelHandler = cancelHandler;

        inputsLayout = (LinearLayout) View.inflate(context, R.layout.dialog_input_list, null);

        for (final InputDefinition input : inputDefinitions) {
            final View lineView = View.inflate(context, R.layout.dialog_input_list_item, null);
            inputsLayout.addView(lineView);

            final LineViews lineViews = new LineViews().init(lineView);
            lineViews.titleTextView.setText(input.name);

            // A values list hides the free-text field and shows a spinner filled with those
            // strings.
            if (input.values != null) {
                lineViews.valueEditText.setVisibility(View.GONE);
                lineViews.valueSpinner.setVisibility(View.VISIBLE);
                lineViews.valueSpinner.setItems(input.values, null);
            }

            // The default goes into whichever widget the row uses: the text for free input, the
            // selection for a spinner.
            if(input.defaultValue != null) {
                if(input.values == null) {
                    lineViews.valueEditText.setText(input.defaultValue);
                } else {
                    lineViews.valueSpinner.setSelectedItem(input.defaultValue);
                }
            }
        }

        // OK leads to finish, while the cancel button, the back key and an outside tap lead to
        // cancel. Both paths hide the keyboard first.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(inputsLayout)
                .setPositiveButton(R.string.ok, (final DialogInterface d, final int which) -> finish())
                .setNegativeButton(R.string.cancel, (final DialogInterface d, final int which) -> cancel())
                .setOnCancelListener((final DialogInterface d) -> cancel())
                .create();
        final Window window = dialog.getWindow();

        if (window != null) {
            // Asks for the soft keyboard as soon as the window appears; the first row's EditText
            // then receives it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.show();

        final View firstLine = inputsLayout.getChildAt(0);
        final LineViews firstLineViews = new LineViews().init(firstLine);
        context.showKeyboard(firstLineViews.valueEditText);
    }

    /**
     * A row counts as text input while its EditText is shown. Spinner rows have it GONE, so their
     * selected item is read instead. If two definitions share an id, the later row's value wins.
     */
    private void finish() {
        hideKeyboard();

        final Map<String, String> nameToValue = new HashMap<>();

        for (int i = 0; i < inputsLayout.getChildCount(); i++) {
            final View lineView = inputsLayout.getChildAt(i);
            final InputDefinition input = inputDefinitions.get(i);
            final LineViews lineViews = new LineViews().init(lineView);
            final String value = lineViews.valueEditText.isShown() ? lineViews.valueEditText.getText().toString() : lineViews.valueSpinner.getSelectedItem();
            nameToValue.put(input.id, value);
        }

        finishHandler.onFinish(nameToValue);
    }

    private void cancel() {
        hideKeyboard();
        Util.run(cancelHandler);
    }

    /**
     * Hides the keyboard from the focused EditText when a row has focus, otherwise through the
     * activity's general hideKeyboard.
     */
    private void hideKeyboard() {
        final View focusedView = findFocusedView();

        if (focusedView != null) {
            context.hideKeyboard(focusedView);
        } else {
            context.hideKeyboard();
        }
    }

    private View findFocusedView() {
        for (int i = 0; i < inputsLayout.getChildCount(); i++) {
            final View lineView = inputsLayout.getChildAt(i);
            final LineViews lineViews = new LineViews().init(lineView);

            if (lineViews.valueEditText.isFocused()) {
                return lineViews.valueEditText;
            }
        }

        return null;
    }

    /**
     * Holds the three widgets of one row. Calling init on a row view fills them, and the code
     * calls it again at each use rather than caching.
     */
    private static class LineViews extends ViewsDeclarator {

        private TextView titleTextView;
        private EditText valueEditText;
        private Spinner<String> valueSpinner;
    }
}
