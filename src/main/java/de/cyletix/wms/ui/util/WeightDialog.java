/*
 * Asks for a weight as a number and a unit and hands the result in grams to a FinishHandler. The
 * spinner offers t, kg and g, shows them by symbol and preselects kg. Cancel, back and an outside
 * touch run the cancel callback. Views are dropped after finish or cancel, and finish logs and
 * returns if they are already gone.
 */
package de.cyletix.wms.ui.util;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;

import java.util.Arrays;

public class WeightDialog
{
	private BaseActivity<?> activity;
	private @Nullable FinishHandler handler;
	private @Nullable Runnable cancelHandler;
	private @Nullable Views views;

	public void show(BaseActivity<?> activity, @Nullable FinishHandler handler, @Nullable Runnable cancelHandler)
	{
		this.activity = activity;
		this.handler = handler;
		this.cancelHandler = cancelHandler;

		View view = View.inflate(activity, R.layout.dialog_weight, null);
		views = new Views().init(view);

		// Multipliers are grams per unit, which makes grams the unit of the reported weight.
		Unit tons = new Unit("t", 1_000_000);
		Unit kilograms = new Unit("kg", 1000);
		Unit grams = new Unit("g", 1);

		views.unitSpinner.setStringifier(unit -> unit.symbol);
		views.unitSpinner.setItems(Arrays.asList(tons, kilograms, grams), kilograms);

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setView(view)
				.setMessage(activity.getString(R.string.dln_packages_dialog_title_weight))
				.setPositiveButton(R.string.ok, (di, which) -> {
					finish();
				})
				.setNegativeButton(R.string.cancel, (di, which) -> {
					cancel();
				})
				.setOnCancelListener(di -> {
					cancel();
				})
				.create();

		// Set keyboard to visible.
		var window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		dialog.show();

		activity.showKeyboard(views.quantityEditText);
	}

	private void finish()
	{
		if (views == null) {
			Util.error("views == null in WeightDialog.finish()");
			return;
		}

		activity.hideKeyboard(views.quantityEditText);

		double quantity = NF.parseDouble(views.quantityEditText);
		Unit selectedUnit = views.unitSpinner.getSelectedItem();

		// E.g. 2.5 kg gives 2500; the cast truncates toward zero, so 0.7 g gives 0, and values
		// beyond the int range, such as 3000 t, clamp to Integer.MAX_VALUE.
		int weight = (int) (quantity * selectedUnit.multiplier);
		if (handler != null) {
			handler.onFinish(weight);
		}
		views = null;
	}

	private void cancel()
	{
		activity.hideKeyboard(views.quantityEditText);
		views = null;

		if (cancelHandler != null) {
			cancelHandler.run();
		}
	}

	private static class Views extends ViewsDeclarator
	{
		private EditText quantityEditText;
		private Spinner<Unit> unitSpinner;
	}

	private static class Unit
	{
		private final String symbol;
		private final int multiplier;

		private Unit(String symbol, int multiplier)
		{
			this.symbol = symbol;
			this.multiplier = multiplier;
		}
	}

	/**
	 * Receives the weight in whole grams.
	 */
	public interface FinishHandler
	{
		void onFinish(int weight);
	}
}
