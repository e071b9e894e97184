/*
 * Lets the user plan cheese production quantities for a single day of a week. onCreate starts five
 * asynchronous loads: stock, suggestions, last week's production, averages for the weekday, and
 * the week's plan. Each load decrements a shared counter, and the table is built only after the
 * last one returns. handleResults fills tableLayout with group header, item row and group footer
 * views, each tagged so that toggleFilter, refreshFooterSums and onClickSaveButton can walk the
 * children by tag. Footer sums are recomputed on edits, unit changes and filter toggles, and
 * saving sends the visible rows converted to stock units.
 */
package de.cyletix.wms.ui.cheese.plan;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanningQuantitiesActivity extends BaseActivity<BaseActivity.State> {

	/**
	 * Intent key from which onCreate reads the Day model being planned.
	 */
	public static final String DAY = "day";

	private static class Views extends ViewsDeclarator {
		private TextView dateTextView;
		private CheckBox showAllCheckBox;
		private LinearLayout tableLayout;
		private Button saveButton;
		private ProgressBar saveProgressBar;
	}

	private static class GroupHeaderViews extends ViewsDeclarator {
		private TextView itemGroupTextView;
	}

	private static class RowViews extends ViewsDeclarator {
		private TextView itemTextView;
		private EditText plannedDayQtyEditText;
		private Spinner<Unit> unitSpinner;
		private TextView plannedWeekQtyTextView;
		private TextView onHandQtyTextView;
		private TextView suggestedWeekQtyTextView;
		private TextView lastWeekQtyTextView;
	}

	private static class GroupFooterViews extends ViewsDeclarator {
		private TextView dayQuantityTextView;
	}

	private Views views;

	private Day day;
	/**
	 * Number of loads still outstanding; it is incremented before each request and decremented in
	 * maybeFinishInit, so handleResults runs once, after all five results are stored.
	 */
	private int initCounter;
	private Map<Item, Double> suggestedQuantities;
	private Map<Item, Double> productionLastWeek;
	private Map<Item, Double> productionAverages;
	private Map<Item, ItemStock> stockMap;
	private List<PlanQuantity> planQuantities;

	/**
	 * Group header and footer views carry these string tags, while item rows carry their Item, so
	 * passes over tableLayout can tell the three kinds apart.
	 */
	private static final String FOOTER_TAG = "footer";
	private static final String HEADER_TAG = "header";

	@Override
	protected void onCreate(IntentDecoder intentDecoder) {
		super.onCreate(intentDecoder);
		setContentView(R.layout.activity_cheese_plan_planning);
		setAllEditTexts();
		views = new Views().init(this);
		// The day must be present, because the date text, the averages request and the plan
		// request all read from it.
		day = intentDecoder.getModel(DAY);
		views.dateTextView.setText(getString(R.string.cheese_plan_quantities_text_date, day.weekOfYear, day.name));
		views.showAllCheckBox.setOnCheckedChangeListener(this::toggleFilter);
		showProgressDialog();
		initCounter++;
		B1IO.in().getItemStock(ItemFilter.ALL, stock -> {
			stockMap = Fn.toMap(stock, s -> s.item);
			maybeFinishInit();
		}, this::reportExceptionAndFinish);
		initCounter++;
		B1IO.in().getCheeseProductionSuggestions(result -> {
			suggestedQuantities = result;
			maybeFinishInit();
		}, this::reportExceptionAndFinish);
		initCounter++;
		B1IO.in().getCheeseProductionLastWeek(result -> {
			productionLastWeek = result;
			maybeFinishInit();
		}, this::reportExceptionAndFinish);
		initCounter++;
		B1IO.in().getCheeseProductionAverages(day.dayOfWeek, result -> {
			productionAverages = result;
			maybeFinishInit();
		}, this::reportExceptionAndFinish);
		initCounter++;
		B1IO.in().getCheeseProductionPlan(day.weekOfYear, result -> {
			// Pack-only plan entries are dropped, so they count neither as the day's planned value
			// nor toward the week total.
			planQuantities = Fn.filter(result, r -> !r.packOnly);
			maybeFinishInit();
		}, this::reportExceptionAndFinish);
	}

	private void maybeFinishInit() {
		if (--initCounter == 0) {
			handleResults();
		}
	}

	private void handleResults() {
		// -1 means no group is open yet; a new header starts whenever an item's groupId differs
		// from the previous row's, following the iteration order of suggestedQuantities.
		int groupId = -1;
		for (Map.Entry<Item, Double> entry : suggestedQuantities.entrySet()) {
			Item item = entry.getKey();
			// Items lacking a stock unit or a pile unit get no row, since both units are needed
			// for the spinner and the conversions.
			if (item.unitStock == null) {
				continue;
			}
			Unit pileUnit = Cheese.pileUnit(item);
			if (pileUnit == null) {
				continue;
			}
			double suggestedQuantity = entry.getValue();
			Double lastWeekValue = productionLastWeek.get(item);
			double lastWeek = lastWeekValue == null ? 0 : lastWeekValue;
			double plannedWeek = 0;
			Double plannedDay = null;
			// The entry for the shown day becomes the editable value, and all other days are
			// summed. For example, entries of 10 on this day and 5 and 7 on others give plannedDay
			// 10 and plannedWeek 12.
			for (PlanQuantity planQuantity : planQuantities) {
				if (!planQuantity.item.equals(item)) {
					continue;
				}
				if (planQuantity.day.equals(day)) {
					plannedDay = planQuantity.quantity;
				} else {
					plannedWeek += planQuantity.quantity;
				}
			}
			if (item.groupId != groupId) {
				// The previous group's footer is closed before the next header; the first group
				// has nothing to close.
				if (groupId != -1) {
					addGroupFooter();
				}
				addGroupHeader(item.groupName);
				groupId = item.groupId;
			}
			View itemView = View.inflate(this, R.layout.part_cheese_plan_planning_row, null);
			// The Item tag is what toggleFilter, refreshFooterSums and onClickSaveButton use to
			// recognise rows and recover the item.
			itemView.setTag(item);
			views.tableLayout.addView(itemView);
			RowViews rowViews = new RowViews().init(itemView);
			rowViews.itemTextView.setText(getString(R.string.cheese_plan_quantities_text_item, item.code, item.displayName()));
			// The average is prefilled only when nothing is planned yet, the item is produced on
			// this weekday, and the average is non-zero. It is shown in red to set it apart from
			// saved plan values, but it is real text and gets saved like typed input.
			Double avgPro = null;
			if (plannedDay == null) {
				Double average = productionAverages.get(item);
				if (itemMatchesDay(item) && average != null && average != 0) {
					avgPro = average;
				}
			}
			if (avgPro != null) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(NF.format(avgPro), new ForegroundColorSpan(Color.RED), 0);
				rowViews.plannedDayQtyEditText.setText(ssb);
			} else if (plannedDay != null) {
				rowViews.plannedDayQtyEditText.setText(NF.format(plannedDay));
			} else {
				rowViews.plannedDayQtyEditText.setText("");
			}
			// The watcher is attached after the initial setText, so filling rows does not trigger
			// a sum refresh for every row during setup.
			TextWatcher watcher = new PlannedDayQuantityWatcher();
			rowViews.plannedDayQtyEditText.addTextChangedListener(watcher);
			// The spinner offers the stock unit and the pile unit, with the stock unit preselected
			// to match the prefilled values; changing it only re-sums the footers.
			List<Unit> units = Arrays.asList(item.unitStock, pileUnit);
			rowViews.unitSpinner.setStringifier(UnitBaseData::displayString);
			rowViews.unitSpinner.setItems(units, item.unitStock);
			rowViews.unitSpinner.setOnItemSelectedListener(unit -> refreshFooterSums());
			double plannedWeekAlt = Unit.convert(plannedWeek, item.unitStock, pileUnit);
			double suggestedWeekAlt = Unit.convert(suggestedQuantity, item.unitStock, pileUnit);
			double lastWeekAlt = Unit.convert(lastWeek, item.unitStock, pileUnit);
			rowViews.plannedWeekQtyTextView.setText(getString(R.string.cheese_plan_quantities_text_qty_with_alt_unit, NF.format(plannedWeek), NF.format(plannedWeekAlt)));
			// Every item with a suggestion is assumed to have a stock entry, because stock.onHand
			// is read without a check.
			ItemStock stock = stockMap.get(item);
			rowViews.onHandQtyTextView.setText(NF.format(stock.onHand, "Kisten"));
			rowViews.suggestedWeekQtyTextView.setText(getString(R.string.cheese_plan_quantities_text_qty_with_alt_unit, NF.format(suggestedQuantity), NF.format(suggestedWeekAlt)));
			rowViews.lastWeekQtyTextView.setText(getString(R.string.cheese_plan_quantities_text_qty_with_alt_unit, NF.format(lastWeek), NF.format(lastWeekAlt)));
		}
		addGroupFooter();
		// This applies the current checkbox state to the freshly built rows and headers.
		toggleFilter(null, views.showAllCheckBox.isChecked());
		refreshFooterSums();
		Async.runOnMainLoop(this::dismissProgressDialog);
	}

	private void addGroupHeader(String groupName) {
		View groupView = View.inflate(this, R.layout.part_cheese_plan_planning_row_group_header, null);
		groupView.setTag(HEADER_TAG);
		GroupHeaderViews groupViews = new GroupHeaderViews().init(groupView);
		groupViews.itemGroupTextView.setText(groupName);
		views.tableLayout.addView(groupView);
	}

	private void addGroupFooter() {
		View view = View.inflate(this, R.layout.part_cheese_plan_planning_row_group_footer, null);
		view.setTag(FOOTER_TAG);
		views.tableLayout.addView(view);
	}

	/**
	 * When unchecked, rows are hidden whose item is not produced on this weekday and whose
	 * quantity field is empty. The first pass records each footer together with the last seen
	 * header, keyed by the groupId of the last item row before it. The second pass shows a group's
	 * header and footer only if at least one of its rows stayed visible.
	 */
	private void toggleFilter(View view, boolean isChecked) {
		Map<Integer, Pair<View, View>> visibleGroups = new HashMap<>();
		Set<Integer> visibleGroupIds = new HashSet<>();
		View currentHeader = null;
		int groupId = -1;
		for (int i = 0; i < views.tableLayout.getChildCount(); i++) {
			View v = views.tableLayout.getChildAt(i);
			Object tag = v.getTag();
			// Every child has a non-null tag, because all three kinds of view get one when they
			// are added.
			if (tag.equals(HEADER_TAG)) {
				currentHeader = v;
			} else if (tag instanceof Item) {
				Item item = (Item) tag;
				groupId = item.groupId;
				if (!isChecked && !itemMatchesDay(item) && !rowHasQuantity(v)) {
					v.setVisibility(View.GONE);
				} else {
					visibleGroupIds.add(groupId);
					v.setVisibility(View.VISIBLE);
				}
			} else if (tag.equals(FOOTER_TAG)) {
				visibleGroups.put(groupId, new Pair<>(currentHeader, v));
			}
		}
		for (Map.Entry<Integer, Pair<View, View>> glpEntry : visibleGroups.entrySet()) {
			int glp = glpEntry.getKey();
			View headerView = glpEntry.getValue().first;
			View footerView = glpEntry.getValue().second;
			// a footer may have no header (e.g. when no rows were added)
			if (visibleGroupIds.contains(glp)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				footerView.setVisibility(View.VISIBLE);
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				footerView.setVisibility(View.GONE);
			}
		}
		refreshFooterSums();
	}

	private boolean itemMatchesDay(Item item) {
		// Empty production days never match. Otherwise the list is split on commas and spaces, so
		// "Mo, Mi" yields 1 and 3 and matches a dayOfWeek of 1 or 3.
		if (Str.empty(item.cheeseProdDays)) {
			return false;
		}
		for (String prodDay : item.cheeseProdDays.split("[, ]+")) {
			int dow = dayNameToInt(prodDay);
			if (dow == day.dayOfWeek) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matching ignores case, and both the short and long forms map to 1 through 5. Any other name
	 * returns -1.
	 */
	private static int dayNameToInt(String s) {
		switch (s.toLowerCase()) {
			case "mo":
			case "montag":
				return 1;
			case "di":
			case "dienstag":
				return 2;
			case "mi":
			case "mittwoch":
				return 3;
			case "do":
			case "donnerstag":
				return 4;
			case "fr":
			case "freitag":
				return 5;
		}
		return -1;
	}

	/**
	 * Any text counts as a quantity, including the red average prefill.
	 */
	private boolean rowHasQuantity(View itemView) {
		RowViews views = new RowViews().init(itemView);
		int len = views.plannedDayQtyEditText.length();
		return len > 0;
	}

	/**
	 * Children are walked in layout order, adding each visible row's quantity, converted from its
	 * selected unit to the pile unit, to a running sum. At each footer the sum is written through
	 * Cheese.halfCeil and then reset. For example, rows of 3 and 4.5 piles put halfCeil(7.5) in
	 * that group's footer.
	 */
	private void refreshFooterSums() {
		double sum = 0;
		for (int i = 0; i < views.tableLayout.getChildCount(); i++) {
			View childView = views.tableLayout.getChildAt(i);
			// isShown skips rows hidden by the filter, so footers total only what is on screen.
			if (!childView.isShown()) {
				continue;
			}
			Object tag = childView.getTag();
			if (tag instanceof Item) {
				Item item = (Item) tag;
				RowViews rowViews = new RowViews().init(childView);
				double qt = NF.parseDouble(rowViews.plannedDayQtyEditText);
				Unit currentUnit = rowViews.unitSpinner.getSelectedItem();
				Unit pileUnit = Cheese.pileUnit(item);
				// Values of zero or below are left out of the sum.
				if (qt > 0) {
					double converted = Unit.convert(qt, currentUnit, pileUnit);
					sum += converted;
				}
			} else if (tag.equals(FOOTER_TAG)) {
				GroupFooterViews footerViews = new GroupFooterViews().init(childView);
				footerViews.dayQuantityTextView.setText(NF.format(Cheese.halfCeil(sum)));
				sum = 0;
			}
		}
	}

	/**
	 * Recomputes every footer after each edit of any row's planned-day field.
	 */
	private class PlannedDayQuantityWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			refreshFooterSums();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Only rows currently shown are saved, so rows hidden by the filter are not sent. Items
	 * without a unit group keep the typed value, and all others are converted from the selected
	 * unit back to the stock unit, the unit the loaded plan values use.
	 */
	public void onClickSaveButton(View view) {
		List<PlanQuantity> quantities = new ArrayList<>();
		for (int i = 0; i < views.tableLayout.getChildCount(); i++) {
			View childView = views.tableLayout.getChildAt(i);
			if (!childView.isShown()) {
				continue;
			}
			Object tag = childView.getTag();
			if (tag instanceof Item) {
				Item item = (Item) tag;
				PlanQuantity planQuantity = new PlanQuantity();
				planQuantity.item = item;
				planQuantity.day = day;
				RowViews rowViews = new RowViews().init(childView);
				double qt = NF.parseDouble(rowViews.plannedDayQtyEditText);
				if (item.unitGroupId == -1) {
					planQuantity.quantity = qt;
				} else {
					Unit currentUnit = rowViews.unitSpinner.getSelectedItem();
					planQuantity.quantity = Unit.convert(qt, currentUnit, item.unitStock);
				}
				quantities.add(planQuantity);
			}
		}
		// Disabling the button while the request runs stops a second tap from starting another
		// save.
		startProgress();
		B1IO.out().updateCheeseProductionPlan(quantities, () -> {
			endProgress(null);
			finish();
		}, this::endProgress);
	}

	private void startProgress() {
		views.saveProgressBar.setVisibility(View.VISIBLE);
		views.saveButton.setEnabled(false);
		setTransactionInProgress(true);
	}

	/**
	 * Used both as the error callback and, with null, on success, so the button and progress bar
	 * are restored in either case.
	 */
	private void endProgress(Exception e) {
		views.saveProgressBar.setVisibility(View.GONE);
		views.saveButton.setEnabled(true);
		setTransactionInProgress(false);
		reportException(e);
	}
}
