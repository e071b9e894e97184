/*
 * Shows the packaging plan lines for the 14 days up to the selected day, grouped under day
 * headers, and shows each line's packaged quantity next to its planned quantity. Loading fetches
 * plans and then productions in nested calls. Productions fill a map that rows read from while
 * they draw. Tapping a line looks up a recipe item and opens the batch screen. The top button, a
 * long click, and its options change, reprioritise or close a pack-only production plan entry
 * through B1IO.out, then patch, reload or remove the local line.
 */
package de.cyletix.wms.ui.cheese.pack;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackagingItemsActivity
	extends ListActivity<ListActivity.State<PlanQuantity>, PlanQuantity, PackagingItemsActivity.LineViews>
{
	public static final String DAY = "day";
	private static final DateFormat SectionHeaderFormat = new SimpleDateFormat("EEE, dd.MM.", Locale.GERMANY);
	
	/**
	 * Request code that links the item picker's result back to handleItemToAdd in
	 * onActivityResult.
	 */
	private final int REQUEST_ITEM = genInt();
	/**
	 * Holds the produced quantity for each production line, filled in handleResults. It is looked
	 * up with plan lines, so a match depends on how PlanQuantity defines equality.
	 */
	private final Map<PlanQuantity, Double> packagedQuantities = new HashMap<>();
	private Day day;
	
	@Override
	protected void onCreate(IntentDecoder intent)
	{
		super.onCreate(intent);
		// The day must be set before reloadData, which builds its date range from it.
		day = intent.getModel(DAY);
		views.filterLayout.setVisibility(View.GONE);
		// The top button starts adding an item through onClickTopButton.
		views.topButton.setVisibility(View.VISIBLE);
		reloadData();
	}
	
	private void reloadData()
	{
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.setTime(day.date);
		// The window reaches 14 days back; dayTo is the selected day itself.
		weekAgo.add(Calendar.DATE, -14);
		Date dayFrom = weekAgo.getTime();
		Date dayTo = day.date;

		startFetchProgressDisplay();
		// Productions are fetched only after plans arrive, so handleResults gets both lists
		// together. A failure at either step ends the progress display.
		B1IO
			.in()
			.getCheesePackagingPlan(dayFrom, dayTo, plans ->
				B1IO.in().getCheesePackagingProductions(dayFrom, dayTo, productions ->
				{
					endFetchProgressDisplay();
					handleResults(plans, productions);
				}, this::endFetchProgressDisplay), this::endFetchProgressDisplay);
	}
	
	private void handleResults(List<PlanQuantity> plans, List<PlanQuantity> productions)
	{
		// Clearing first stops entries from an earlier load from staying in the map after a
		// reload.
		packagedQuantities.clear();
		productions.forEach(prod -> packagedQuantities.put(prod, prod.quantity));
		
		// filter by machine
		String machine = Options.opts.cheesePackMachine;
		// An empty option keeps every plan. Otherwise it keeps plans whose item has no machine set
		// or names this machine.
		if (Str.nonempty(machine))
			plans = Fn.filter(plans,
				plan -> Str.empty(plan.item.cheesePackagingMachine) || plan.item.cheesePackagingMachine.equals(machine));
		
		clearItems();
		addItems(plans);
	}
	
	private double getPackagedQuantity(PlanQuantity plan)
	{
		// Lines with no production show 0 packaged.
		return Util.ifNull(packagedQuantities.get(plan), 0d);
	}
	
	private void requestItemToAdd()
	{
		Intent itemActivity = new Intent(this, ItemsActivity.class);
		startActivityForResult(itemActivity, REQUEST_ITEM);
	}
	
	private void handleItemToAdd(Item item)
	{
		new QuantityDialog().show(this, item, UnitFilter.All, item.unitStock, false, (quantity, unit) ->
		{
			// Quantities add up: an item already planned on the current day gets the new amount
			// added to its line rather than a second line.
			PlanQuantity plan = Fn.find(getItems(),
				g -> g.item.equals(item) && g.day.equals(this.day));
			
			if (plan == null)
			{
				plan = new PlanQuantity();
				plan.item = item;
				plan.day = this.day;
				// The new line is inserted before the server write in changePlannedQuantity, so it
				// stays listed even if that write fails.
				addItem(findSuitableIndex(item), plan);
			}
			
			// changePlannedQuantity receives a total, so the entered amount is added to the
			// current quantity here.
			changePlannedQuantity(plan, plan.quantity + quantity);
		});
	}

	/**
	 * Returns the position just before the first line on the current day whose item code sorts
	 * after the new code, or the list size if there is none. For example, with same-day codes A100
	 * and A300 and a new A200, the result is 1. Lines of other days that come earlier are counted
	 * too.
	 */
	private int findSuitableIndex(Item item)
	{
		int index = 0;
		for (PlanQuantity line : getItems())
		{
			if (line.day.equals(day) && item.code.compareTo(line.item.code) < 0)
				break;
			index++;
		}
		return index;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == REQUEST_ITEM)
		{
			Item item = intent.getModel("item");
			handleItemToAdd(item);
		}
	}

	@Override
	public void onClickTopButton(View v)
	{
		requestItemToAdd();
	}
	
	@Override
	protected int listItemLayout()
	{
		return R.layout.list_item_cheese_pack_items;
	}
	
	@Override
	protected LineViews makeListItemViews()
	{
		return new LineViews();
	}

	@Override
	protected void prepareView(ListItemView<LineViews, PlanQuantity> listItem)
	{
		int position = listItem.position;
		LineViews views = listItem.views;
		PlanQuantity plan = listItem.item;
		
		// A header appears on the first row and wherever the day differs from the previous visible
		// row. Both branches set the visibility explicitly.
		if (position != 0)
		{
			PlanQuantity previousPlan = getVisibleItem(position - 1);
			if (previousPlan.day.equals(plan.day))
				views.sectionHeaderLayout.setVisibility(View.GONE);
			else
			{
				views.sectionHeaderLayout.setVisibility(View.VISIBLE);
				views.sectionHeaderTextView.setText(SectionHeaderFormat.format(plan.day.date));
			}
		}
		else
		{
			views.sectionHeaderLayout.setVisibility(View.VISIBLE);
			views.sectionHeaderTextView.setText(SectionHeaderFormat.format(plan.day.date));
		}

		views.itemCodeTextView.setText(plan.item.code);
		views.itemNameTextView.setText(plan.item.displayName());
		double packaged = getPackagedQuantity(plan);
		// Shows packaged and planned quantities together in the stock unit.
		views.quantityTextView.setText(NF.format(packaged, plan.quantity, plan.item.unitNameStock));
	}
	
	@Override
	protected void onItemClick(int position, View view, int i, PlanQuantity plan)
	{
		showProgressDialog();
		// The batch screen works on the recipe item for the sales item's group. If none is found,
		// only an alert is shown.
		B1IO.in().getRecipeItemForGroup(plan.item.groupId, recipeItem ->
		{
			dismissProgressDialog();
			if (recipeItem == null)
				Alert.show(this, R.string.cheese_pack_items_alert_recipe_not_found);
			else
				startActivity(new IntentEncoder(this, PackagingBatchesActivity.class)
					.put("day", plan.day)
					.put("item", recipeItem)
					.put("sales item", plan.item)
					.put("plan qty", plan.quantity)
					.put("pack qty", getPackagedQuantity(plan))
					.finish());
		}, this::dismissProgressDialog);
	}
	
	@Override
	protected void onItemLongClick(int position, View view, int i, PlanQuantity plan)
	{
		Alert.Options options = Alert.options(this, R.string.prompt_action);
		options.add(R.string.cheese_pack_items_option_change_plan_qty, () ->
			{
				QuantityDialog dialog = new QuantityDialog();
				dialog.show(this, plan.item, UnitFilter.All, plan.item.unitStock, false, (quantity, unit) ->
					changePlannedQuantity(plan, quantity));
				// The dialog starts at the current planned quantity. The result replaces that
				// quantity instead of adding to it.
				dialog.setQuantity(plan.quantity);
			});
		options.add(R.string.cheese_pack_items_option_change_priority, () ->
			{
				TextInputDialog dialog = new TextInputDialog();
				dialog.show(this, R.string.cheese_pack_items_option_change_priority, prio -> changePriority(plan, NF.parseInt(prio)));
				dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialog.setText(NF.format(plan.priority));
			});
		options.add(R.string.cheese_pack_items_option_close, () ->
			Alert.prompt(this, R.string.cheese_pack_items_prompt_close, () -> closePlannedQuantity(plan)));
		options.finish();
	}
	
	@SuppressWarnings("unused")
	private void showPackagedQuantityDialog(PlanQuantity plan)
	{
		QuantityDialog dialog = new QuantityDialog();
		dialog.show(this, plan.item, UnitFilter.All, plan.item.unitStock, false, (quantity, unit) ->
			changePackagedQuantity(plan, quantity));
		dialog.setQuantity(Util.ifNull(packagedQuantities.get(plan), 0d));
	}
	
	@SuppressWarnings("unused")
	private void changePackagedQuantity(PlanQuantity plan, double targetQuantity)
	{
		double changedQuantity = getPackagedQuantity(plan) - targetQuantity;
		if (changedQuantity <= 0)
		{
			Alert.show(this, R.string.cheese_pack_items_alert_change_qty_fail);
			return;
		}
	}
	
	private void changePlannedQuantity(PlanQuantity plan, double targetQuantity)
	{
		double changedQuantity = targetQuantity - plan.quantity;
		
		showProgressDialog();
		B1IO.in().getCheeseProductionPlan(plan.day, plans ->
		{
			PlanQuantity existingPackingPlan = Fn.find(plans,
				p -> p.packOnly && p.item.equals(plan.item));
			
			double existingQuantity = existingPackingPlan == null ? 0d : existingPackingPlan.quantity;
			double resultQuantity = existingQuantity + changedQuantity;

			PlanQuantity packingPlan = new PlanQuantity();
			packingPlan.item = plan.item;
			packingPlan.day = plan.day;
			packingPlan.quantity = resultQuantity;
			packingPlan.packOnly = true;
			// New pack-only entries get priority 50, and existing ones keep their priority.
			packingPlan.priority = existingPackingPlan == null
				? 50
				: existingPackingPlan.priority;
			
			B1IO
				.out()
				.updateCheeseProductionPlan(Collections.singleton(packingPlan),
					() ->
					{
						dismissProgressDialog();
						// The local quantity changes only after the write succeeds, and the row is
						// redrawn without reloading.
						plan.quantity = targetQuantity;
						refreshList();
					},
					this::dismissProgressDialog);
		}, this::dismissProgressDialog);
	}
	
	private void changePriority(PlanQuantity plan, int priority)
	{
		showProgressDialog();
		B1IO.in().getCheeseProductionPlan(plan.day, plans ->
		{
			PlanQuantity existingPackingPlan = Fn.find(plans,
				p -> p.packOnly && p.item.equals(plan.item));
			
			double existingQuantity = existingPackingPlan == null ? 0d : existingPackingPlan.quantity;
			PlanQuantity packingPlan = new PlanQuantity();
			packingPlan.item = plan.item;
			packingPlan.day = plan.day;
			// Keeps the stored quantity unchanged and writes only the priority.
			packingPlan.quantity = existingQuantity;
			packingPlan.packOnly = true;
			// Priorities below 1 are raised to 1; for example, 0 or -3 becomes 1.
			packingPlan.priority = Math.max(priority, 1);
			
			B1IO
				.out()
				.updateCheeseProductionPlan(Collections.singleton(packingPlan),
					() ->
					{
						dismissProgressDialog();
						// A full reload follows, in contrast to changePlannedQuantity.
						reloadData();
					},
					this::dismissProgressDialog);
		}, this::dismissProgressDialog);
	}
	
	private void closePlannedQuantity(PlanQuantity plan)
	{
		showProgressDialog();
		// Closing covers the production plan days that feed this packing day, plus the pack-only
		// entry on the packing day itself. All of them are sent in one call.
		List<PlanQuantity> packingPlans = Fn.map(
			originalPlanDays(plan.item, plan.day),
			d ->
			{
				PlanQuantity fieldPlan = new PlanQuantity();
				fieldPlan.item = plan.item;
				fieldPlan.day = d;
				return fieldPlan;
			});
		
		PlanQuantity packingPlan = new PlanQuantity();
		packingPlan.item = plan.item;
		packingPlan.day = plan.day;
		packingPlan.packOnly = true;
		packingPlans.add(packingPlan);
		
		B1IO
			.out()
			.closeCheesePackagingPlan(packingPlans,
				() ->
				{
					dismissProgressDialog();
					// The line leaves the list only after the close succeeds.
					removeItem(plan);
				},
				this::dismissProgressDialog);
	}
	
	private List<Day> originalPlanDays(Item item, Day packingDay)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(packingDay.date);
		
		// Steps back by the item's lead time. For example, with lead time 2, a Monday gives
		// Saturday, Friday and Thursday, and a Wednesday gives Monday.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
		{
			// on mondays three consecutive plan days are covered, the latest one lead time before
			List<Day> result = new ArrayList<>();
			calendar.add(Calendar.DATE, -item.leadTime);
			result.add(new Day(calendar));
			calendar.add(Calendar.DATE, -1);
			result.add(new Day(calendar));
			calendar.add(Calendar.DATE, -1);
			result.add(new Day(calendar));
			return result;
		}
		else
		{
			calendar.add(Calendar.DATE, -item.leadTime);
			return Collections.singletonList(new Day(calendar));
		}
	}
	
	/**
	 * Row views for a plan line. The date header section is hidden on rows that continue the
	 * previous row's day.
	 */
	public static class LineViews extends ViewsDeclarator
	{
		private FrameLayout sectionHeaderLayout;
		private TextView sectionHeaderTextView;
		private TextView itemCodeTextView;
		private TextView itemNameTextView;
		private TextView quantityTextView;
	}
}
