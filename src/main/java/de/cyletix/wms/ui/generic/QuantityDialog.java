/*
 * Asks for a quantity and a unit in an AlertDialog and passes both to a FinishHandler when OK is
 * pressed. Every public show overload funnels into one private show, either for a resource with a
 * fixed unit or for an item whose units are loaded through B1IO unless its unitGroupId is -1. The
 * views field doubles as an open flag: finish and cancel set it to null, and the asynchronous unit
 * callback skips its update once it is null. setQuantity works only between show and closing.
 */
package de.cyletix.wms.ui.generic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;

@SuppressLint("InflateParams")
public class QuantityDialog {

	public interface FinishHandler {
		void onFinish(double quantity, Unit unit);
	}

	/**
	 * Set anew on each show call, so one instance can be reused for several dialogs.
	 */
	private BaseActivity<?> activity;
	private AlertDialog dialog;
	private Views views;
	private FinishHandler handler;

	public void show(final BaseActivity<?> activity, final Item item, UnitFilter unitFilter, Unit defaultUnit, boolean unitSpinnerEnabled,
					final FinishHandler handler) {
		show(activity, null, item, unitFilter, defaultUnit, unitSpinnerEnabled, null, handler);
	}

	public void show(final BaseActivity<?> activity, final Item item, UnitFilter unitFilter, Unit defaultUnit, boolean unitSpinnerEnabled,
					 @Nullable final Double amount, final FinishHandler handler) {
		show(activity, null, item, unitFilter, defaultUnit, unitSpinnerEnabled, amount, handler);
	}

	public void show(final BaseActivity<?> activity, @NonNull final Resource resource, @Nullable final Double amount, final FinishHandler handler) {
		show(activity, resource, null, null, null, false, amount, handler);
	}

	/**
	 * When resource is null, item must be non-null because its unit fields are read below.
	 */
	private void show(final BaseActivity<?> activity, Resource resource, Item item, UnitFilter unitFilter, Unit defaultUnit,
					  boolean unitSpinnerEnabled, @Nullable final Double amount, final FinishHandler handler) {
		this.activity = activity;
		this.handler = handler;

		final View dialogContent = View.inflate(activity, R.layout.dialog_quantity, null);

		views = new Views().init(dialogContent);

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialog = dialogBuilder.setView(dialogContent)
				.setPositiveButton(R.string.ok, (d, w) -> finish())
				.setNegativeButton(R.string.cancel, (d, w) -> cancel())
				.setOnCancelListener((d) -> cancel())
				.create();

		if (amount == null) {
			dialog.setMessage(activity.getString(R.string.prompt_quantity));
		} else {
			// With an amount given, the prompt also shows that amount, formatted by NF.
			dialog.setMessage(activity.getString(R.string.prompt_quantity_open_qty, NF.format(amount.doubleValue())));
		}

		final Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		dialog.show();

		views.unitSpinner.setStringifier(UnitBaseData::displayString);
		// Disabled until units arrive; the two dummy cases keep it disabled.
		views.unitSpinner.setEnabled(false);
		if (resource != null) {
			views.unitSpinner.setDummy(Unit.dummy(resource.unitName));
		} else if (item.unitGroupId == -1) {
			views.unitSpinner.setDummy(Unit.dummy(item.unitNameStock));
		} else {
			B1IO.in().getUnits(item, unitFilter, units -> {
				// The dialog may already be closed when the units arrive, so the update is skipped
				// then.
				if (views != null) {
					views.unitSpinner.setItems(units, defaultUnit);
					views.unitSpinner.setEnabled(unitSpinnerEnabled);
				}
			}, this::handleException);
		}

		activity.showKeyboard(views.quantityEditText);
	}

	public void setQuantity(double quantity) {
		views.quantityEditText.setText(NF.format(quantity));
		views.quantityEditText.setSelection(views.quantityEditText.length());
	}

	private void handleException(final Exception exception) {
		// A failed unit load is reported and the dialog is closed.
		activity.reportException(exception);
		dialog.dismiss();
	}

	private void finish() {
		// Guards against a finish after views has already been cleared by an earlier close.
		if (views == null) {
			Util.error("views == null in QuantityDialog.finish()");
			return;
		}

		activity.hideKeyboard(views.quantityEditText);
		final double quantity = NF.parseDouble(views.quantityEditText);
		Unit unit = views.unitSpinner.getSelectedItem();
		handler.onFinish(quantity, unit);
		// Clearing views marks the dialog closed for a late unit callback.
		views = null;
	}

	private void cancel() {
		activity.hideKeyboard(views.quantityEditText);
		views = null;
	}

	private static class Views extends ViewsDeclarator {
		private EditText quantityEditText;
		private Spinner<Unit> unitSpinner;
	}
}
