/*
 * Drives label printing as a chain of asynchronous user steps, each handing its result to the next
 * through a callback. Dialogs gather optional template inputs, a copy count and a printer host.
 * LabelTemplates then builds the HTML and a LabelRenderer loads it in a WebView. The result goes
 * to the Android print service when the host is null, or as a bitmap to a ZPL printer otherwise.
 * No public method returns the outcome; errors, success and user cancels are reported through
 * finishHandler, the last two with null.
 */
package de.cyletix.wms.print.label;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.InputDefinition;
import de.cyletix.wms.ui.util.InputsDialog;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LabelPrinter {
    private final BaseActivity<?> context;
    private final ExceptionHandler finishHandler;

    /**
     * The running ZPL send and its timeout each cancel the other, so only the side that wins
     * reports to finishHandler.
     */
    private AsyncHandle<Void> zplPrintAsyncHandle;
    private AsyncHandle<Void> timeoutAsyncHandle;

    /**
     * @param finishHandler Will be invoked with an Exception on error, and with null on success
     *                      or in case the user cancels.
     */
    public LabelPrinter(final BaseActivity<?> context, final ExceptionHandler finishHandler) {
        this.context = context;
        this.finishHandler = finishHandler;
    }

    /**
     * Passed as the cancel action to the list, count and inputs dialogs; a cancel is reported like
     * a success, with null, so the caller sees no error.
     */
    private void cancel() {
        finishHandler.run(null);
    }

    /**
     * Full interactive flow: template inputs first, then the copy count, then rendering. Input
     * with neither a line nor an item is rejected by throwing before any dialog opens.
     */
    public void print(final String zplHostname, final String labelTemplateName, final int defaultCount, final LabelInput input) {
        if (input.line == null && input.item == null)
            throw new IllegalArgumentException();
        promptUserInput(labelTemplateName, templateInputs -> promptCount(defaultCount, count ->
                executePrint(zplHostname, labelTemplateName, count, input, templateInputs)));
    }

    /**
     * Same as print but with a fixed count, so the count dialog is skipped.
     */
    public void printWithCount(final String zplHostname, final String labelTemplateName, final int count, final LabelInput input) {
        if (input.line == null && input.item == null)
            throw new IllegalArgumentException();
        promptUserInput(labelTemplateName, templateInputs -> executePrint(zplHostname, labelTemplateName, count, input, templateInputs));
    }

    /**
     * The same input and template values feed both the HTML build and the replacer that answers
     * placeholder lookups at render time. Errors while building the HTML go straight to
     * finishHandler.
     */
    private void executePrint(final String zplHostname, final String labelTemplateName, final int count,
                              final LabelInput input,
                              final Map<String, String> templateInputs) {
        LabelTemplates.createLabelHtml(labelTemplateName, input, templateInputs,
                htmlTemplate -> {
                    final var replacer = (Replacer) key -> LabelTemplates.replacePlaceholders(key, input, templateInputs);
                    renderAndPrint(zplHostname, htmlTemplate, count, replacer, this::promptForInput);
                },
                finishHandler);
    }

    /**
     * Package variant of the method above; only the data source for the HTML and the placeholders
     * differs.
     */
    private void executePrint(final String zplHostname, final String labelTemplateName, final int count,
                              final DlnPackage dlnPackage,
                              final Map<String, String> templateInputs) {
        LabelTemplates.createLabelHtml(labelTemplateName, dlnPackage, templateInputs,
                htmlTemplate -> {
                    final var replacer = (Replacer) key -> LabelTemplates.replacePlaceholders(key, dlnPackage, templateInputs);
                    renderAndPrint(zplHostname, htmlTemplate, count, replacer, this::promptForInput);
                },
                finishHandler);
    }

    /**
     * Serves as the renderer's InputHelper, opening a plain text dialog when a label's script
     * calls prompt.
     */
    private void promptForInput(final String hint, final ResultHandler<String> resultHandler) {
        new TextInputDialog().show(context, hint, resultHandler);
    }

    private void renderAndPrint(final String zplHostname, final String htmlTemplate, final int count,
                                final Replacer replacer, final InputHelper inputHelper) {
        final var renderer = new LabelRenderer(context, htmlTemplate, replacer, inputHelper);
        // All three callbacks must be set before startRender, because the renderer takes the
        // timeout callback at the moment rendering starts.
        renderer.setOnPrintReady(() -> printWithRenderer(zplHostname, renderer, count));
        renderer.setOnTimeout(() -> finishHandler.run(new Exception("Timeout")));
        renderer.setOnJsException(finishHandler);
        renderer.startRender();
    }

    /**
     * A null host selects the Android print service: the WebView becomes a print document sized A6
     * landscape without margins, and the copy count is not used on that branch.
     */
    private void printWithRenderer(final String zplHostname, final LabelRenderer labelRenderer, final int count) {
        if (zplHostname == null) {
            final var jobName = context.getString(R.string.app_name) + " Label";
            final var printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            if (printManager == null)
                throw new IllegalStateException("Couldn't get PrintManager.");
            final var printAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A6.asLandscape())
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            printManager.print(jobName, labelRenderer.getPrintDocumentAdapter(jobName), printAttributes);
            // Nothing more to do once printing has been scheduled
            finishHandler.run(null);
        } else {
            // metrics.density is the display scale factor, for example 2.0 on a 320 dpi screen.
            // scaleBitmap multiplies it by 96 to convert WebView pixels to printer dots.
            final var metrics = context.getResources().getDisplayMetrics();
            final var deviceDpi = metrics.density;
            try {
                final var bitmap = labelRenderer.getBitmap(deviceDpi);
                printBitmapWithZpl(zplHostname, bitmap, count);
            } catch (final Exception ex) {
                finishHandler.run(ex);
            }
        }
    }

    /**
     * Runs the send off the main thread under an 8-second limit. The two sides race through
     * tryCancel on each other's handle. If the send ends first, it cancels the timeout and reports
     * success or its error. If the timeout fires first, it cancels the send and reports a timeout.
     */
    private void printBitmapWithZpl(final String zplHostname, final Bitmap bitmap, final int count) {
        final var timeout = 8000L;
        timeoutAsyncHandle = Async.runOnMainLoop(timeout, () -> {
            if (zplPrintAsyncHandle.tryCancel())
                finishHandler.run(new Exception("Timeout"));
        });
        zplPrintAsyncHandle = Async.run(() -> new ZplConnection(zplHostname).printBitmap(bitmap, count), () -> {
            if (timeoutAsyncHandle.tryCancel())
                finishHandler.run(null);
        }, e -> {
            if (timeoutAsyncHandle.tryCancel())
                finishHandler.run(e);
        });
    }

    /**
     * Resolves the printer host, returning null when the print method is not ZPL; that null later
     * selects the print-service branch in printWithRenderer. With no configured hosts the error
     * goes to finishHandler and resultHandler is never called. With one host it is used without
     * asking, and with several the user picks from a list.
     */
    public void chooseZplHost(final ResultHandler<String> resultHandler) {
        if (PrintSettings.get().method != PrintSettings.Method.Zpl) {
            resultHandler.run(null);
            return;
        }
        final var zplHostnames = PrintSettings.get().zplHosts;
        if (zplHostnames == null || zplHostnames.isEmpty()) {
            final var errmsg = context.getString(R.string.label_printer_alert_no_zpl_hosts);
            finishHandler.run(new Exception(errmsg));
            return;
        }
        if (zplHostnames.size() == 1) {
            resultHandler.run(zplHostnames.get(0));
            return;
        }
        new ListDialog<String>(context).show(R.string.label_printer_dialog_title_zpl_hosts, zplHostnames, resultHandler, this::cancel);
    }

    /**
     * Same selection pattern for the label templates found in external storage: none is an error,
     * one is taken directly, several open a list.
     */
    public void chooseLabel(final ResultHandler<String> resultHandler) {
        final var templateNames = ExternalStorage.get().getLabelNames();
        if (templateNames.isEmpty()) {
            final var errmsg = context.getString(R.string.label_printer_alert_no_labels);
            finishHandler.run(new Exception(errmsg));
            return;
        }
        if (templateNames.size() == 1) {
            resultHandler.run(templateNames.get(0));
            return;
        }
        new ListDialog<String>(context).show(R.string.label_printer_dialog_title_label_list, templateNames, resultHandler, this::cancel);
    }

    /**
     * With the print service the count is fixed at 1 without a dialog. Otherwise a text dialog
     * opens prefilled with defaultCount. A result of 0 or less, such as -2, opens a fresh dialog
     * with the same default, repeating until a positive count or a cancel.
     */
    public void promptCount(final int defaultCount, final ResultHandler<Integer> handler) {
        if (PrintSettings.get().method == PrintSettings.Method.PrintService) {
            handler.run(1);
            return;
        }
        final var input = new TextInputDialog();
        input.show(context, R.string.label_printer_dialog_title_count, textInput -> {
            final var intInput = NF.parseInt(textInput);
            if (intInput > 0)
                handler.run(intInput);
            else
                promptCount(defaultCount, handler); // If the entered number is not positive, prompt again.
        }, this::cancel);
        input.setText(NF.format(defaultCount));
    }

    /**
     * The parameter shadows the field, so the IOException goes to this.finishHandler while the
     * dialog result goes to the parameter. A template without user inputs skips the dialog and
     * passes null as the input map.
     */
    private void promptUserInput(final String labelTemplateName, final InputsDialog.FinishHandler finishHandler) {
        final List<InputDefinition> inputDefs;
        try {
            inputDefs = LabelTemplates.getUserInputDefinitions(labelTemplateName);
        } catch (final IOException exeption) {
            this.finishHandler.run(exeption);
            return;
        }
        if (inputDefs.isEmpty())
            finishHandler.onFinish(null);
        else {
            new InputsDialog(context).show(R.string.label_printer_dialog_title_input_list, inputDefs, finishHandler, this::cancel);
        }
    }

    /**
     * Food labels print one copy without a count dialog, after the host is chosen.
     */
    private void printFoodLabel(final String title, final LabelInput input) {
        chooseZplHost(zplHostname -> printWithCount(zplHostname, title, 1, input));
    }

    /**
     * The template depends only on the barcode: an item with a null or empty barcode gets the 07
     * template, one with a barcode gets 06.
     */
    public void printFoodLocationLabel(final Item item, final Batch batch, final Location location, final double quantity) {
        if (!Str.nonempty(item.barcode)) // Does item have a barcode?
            printFoodLabel("07 - Lagerplatz Rohmaterial", new LabelInput(null, null, item, batch, null, location, quantity));
        else
            printFoodLabel("06 - Lagerplatz Verkaufsartikel", new LabelInput(null, null, item, batch, null, location, quantity));
    }

    /**
     * Overload without a batch, using the 08 template and a null batch in the input.
     */
    public void printFoodLocationLabel(final Item item, final Location location, final double quantity) {
        printFoodLabel("08 - Lagerplatz Zubeh\u00f6r", new LabelInput(null, null, item, null, null, location, quantity));
    }

    /**
     * Unlike the item flows, the template inputs are asked before the host; one copy is printed
     * from the package data.
     */
    public void printSrvPackage(final DlnPackage dlnPackage) {
        final var labelName = "Umkarton";
        promptUserInput(labelName, templateInputs -> chooseZplHost(
                zplHostname -> executePrint(zplHostname, labelName, 1, dlnPackage, templateInputs)));
    }

    /**
     * Same flow as printSrvPackage, differing only in the template name.
     */
    public void printWoolPackage(final DlnPackage dlnPackage) {
        final var labelName = "Paket";
        promptUserInput(labelName, templateInputs -> chooseZplHost(
                zplHostname -> executePrint(zplHostname, labelName, 1, dlnPackage, templateInputs)));
    }
}
