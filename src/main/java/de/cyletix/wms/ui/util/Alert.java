/*
 * Builds modal dialogs on a BaseActivity. The show, prompt and promptYesNo overloads resolve
 * strings and button labels, and all of them end in dialog. dialog shows a message with up to two
 * buttons and routes each button to its callback. options starts a titled item list: callers chain
 * add calls on the returned Options, and the list appears only when they call finish.
 */
package de.cyletix.wms.ui.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Alert {

    /**
     * getString formats the resource string with formatVariables. A call whose third argument is a
     * Runnable binds to the overload below, since Java tries non-varargs matches first.
     */
    public static void show(final BaseActivity<?> context, final int stringId, final Object... formatVariables) {
        dialog(context, context.getString(stringId, formatVariables), context.getString(R.string.ok), null, null, null);
    }

    public static void show(final BaseActivity<?> context, final int stringId, final Runnable onOk) {
        dialog(context, context.getString(stringId), context.getString(R.string.ok), null, onOk, null);
    }

    public static void show(final BaseActivity<?> context, final String message, final Runnable onOk) {
        dialog(context, message, context.getString(R.string.ok), null, onOk, null);
    }

    public static void show(final BaseActivity<?> context, final String message) {
        dialog(context, message, context.getString(R.string.ok), null, null, null);
    }

    public static void prompt(final BaseActivity<?> context, final int stringId, final Runnable onOk) {
        prompt(context, context.getString(stringId), onOk);
    }

    public static void prompt(final BaseActivity<?> context, final String message, final Runnable onOk) {
        // Pairs OK with a cancel button whose action is null.
        dialog(context, message, context.getString(R.string.ok), context.getString(R.string.cancel), onOk, null);
    }

    public static void promptYesNo(final BaseActivity<?> context, final int messageId, final Runnable onYes, final Runnable onNo) {
        promptYesNo(context, context.getString(messageId), onYes, onNo);
    }

    public static void promptYesNo(final BaseActivity<?> context, final String message, final Runnable onYes, final Runnable onNo) {
        dialog(context, message, context.getString(R.string.yes), context.getString(R.string.no), onYes, onNo);
    }

    /**
     * Nothing is shown, and no callback runs, when context.isActive() is false. The show overloads
     * pass a null cancelText, and AlertDialog leaves out a button with null text, so they show OK
     * alone. Each button hands its Runnable, possibly null, to Util.run.
     */
    public static void dialog(final BaseActivity<?> context, final CharSequence message, final CharSequence okText, final CharSequence cancelText, final Runnable onOk, final Runnable onCancel) {
        if(!context.isActive()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okText, (dialog, which) -> Util.run(onOk))
                .setNegativeButton(cancelText, (dialog, which) -> Util.run(onCancel))
                .setCancelable(false)
                .show();
    }

    public static Options options(final BaseActivity<?> context, final int titleId) {
        return new Options(context, new AlertDialog.Builder(context).setTitle(titleId));
    }

    /**
     * Collects the entries of a choice dialog. An entry's list index is the tap position that the
     * dialog reports back.
     */
    public static class Options {

        private final Context context;
        private final AlertDialog.Builder builder;
        private final List<Option> opts = new ArrayList<>();
        /**
         * Read-only live view of opts: callers see later adds but cannot change the list.
         */
        public final List<Option> options = Collections.unmodifiableList(opts);

        private Options(final Context context, final AlertDialog.Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public Options add(final int stringId, final Runnable onItemSelected) {
            opts.add(new Option(context.getString(stringId), onItemSelected));
            return this;
        }

        /**
         * Inserts at index and shifts later entries. For example, adding a and then inserting b at
         * 0 shows b first, and tapping b runs b's action.
         */
        public Options add(final int index, final int stringId, final Runnable onItemSelected) {
            opts.add(index, new Option(context.getString(stringId), onItemSelected));
            return this;
        }

        /**
         * Shows nothing when no entry was added. Names are mapped in list order, so the which
         * value from the click picks the matching Option, whose action is run directly.
         */
        public void finish() {
            if(opts.size() == 0) {
                return;
            }
            final String[] items = Fn.map(opts, option -> option.name).toArray(new String[0]);
            builder.setItems(items, (dialog, which) -> opts.get(which).action.run());
            builder.show();
        }
    }

    public static class Option {

        public String name;
        public Runnable action;

        Option(final String name, final Runnable action) {
            this.name = name;
            this.action = action;
        }
    }
}
