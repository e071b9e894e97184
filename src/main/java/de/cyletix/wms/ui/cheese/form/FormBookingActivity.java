/*
 * Shows one row per cheese item group and plan day for the chosen day, plus the previous day's
 * groups that have no production yet. Each row has plan quantity, produced count, expiry addition
 * and a weight entry. The production plan and the recorded productions for the two days are
 * fetched one after the other, then merged in handleResults. Each plus or minus press stores a
 * FormQuantity through updateCheeseProduction, then bookRecipeItem books an IgnDoc (increment) or
 * an IgeDoc (decrement) for the group's recipe item. The progress dialog is dismissed only when
 * the recipe booking ends or fails. Weights are submitted separately and do not touch the counts.
 */
package de.cyletix.wms.ui.cheese.form;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.cheese.form.FormPlanRow;
import de.cyletix.wms.models.cheese.form.FormQuantity;
import de.cyletix.wms.models.cheese.form.FormWeighting;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FormBookingActivity extends BaseActivity<BaseActivity.State> {

    private static class Views extends ViewsDeclarator {

        private TextView dateTextView;
        private LinearLayout tableLayout;
        private Button closeButton;

    }

    private static class RowViews extends ViewsDeclarator {

        private TextView itemGroupTextView;
        private Button expiryDecrementButton;
        private Button expiryIncrementButton;
        private TextView expiryAdditionTextView;
        private TextView descriptionTextView;
        private Button decrementButton;
        private TextView producedQtyTextView;
        private Button incrementButton;
        private TextView plannedQtyTextView;
        private EditText weightEditText;
        private Button submitWeightButton;

    }

    /**
     * Intent key under which FormDaysActivity passes the selected Day.
     */
    public static final String DAY = "day";

    private Views views;

    private Day day;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_cheese_form_production);
        setAllEditTexts();

        views = new Views().init(this);

        day = decoder.getModel(DAY);
        views.dateTextView.setText(getString(R.string.cheese_plan_quantities_text_date, day.weekOfYear, day.name));

        // The query range runs from the day before to the selected day, so rows for both days can
        // be built.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day.date);
        calendar.add(Calendar.DATE, -1);
        Date from = calendar.getTime();
        Date to = day.date;

        showProgressDialog();
        // The production fetch starts only after the plan arrives, so both lists are complete when
        // handleResults runs. Either failure reports the error and finishes the screen.
        B1IO.in().getCheeseProductionPlan(from, to,
                planQuantities -> B1IO.in().getCheeseProductions(from, to,
                        formQuantities -> handleResults(planQuantities, formQuantities),
                        this::reportExceptionAndFinish
                ),
                this::reportExceptionAndFinish
        );
    }

    private void handleResults(List<PlanQuantity> planQuantities, List<FormQuantity> formQuantities) {
        List<FormPlanRow> rows = new ArrayList<>();
        for (PlanQuantity planQuantity : planQuantities) {
            // Pack-only plan entries never create or add to a row.
            if (planQuantity.packOnly)
                continue;
            // Rows are keyed by item group and day; the linear search merges plan entries with the
            // same key.
            FormPlanRow result = Fn.find(rows, row -> row.itemGroupId == planQuantity.item.groupId && row.day.equals(planQuantity.day));
            if (result == null) {
                result = new FormPlanRow();
                result.itemGroupId = planQuantity.item.groupId;
                result.itemGroupName = planQuantity.item.groupName;
                result.itemGroupDescription = planQuantity.item.cheeseGroupDescription;
                result.day = planQuantity.day;
                rows.add(result);
            }
            // Plan quantities are converted from the item's stock unit into the pile unit when
            // Cheese.pileUnit returns one; otherwise they are summed unconverted.
            Unit stuckUnit = Cheese.pileUnit(planQuantity.item);
            if (stuckUnit == null)
                result.quantity += planQuantity.quantity;
            else
                result.quantity += Unit.convert(planQuantity.quantity, planQuantity.item.unitStock, stuckUnit);
        }
        for (FormPlanRow row : rows) {
            // Groups with no planned quantity get no row.
            if (row.quantity == 0)
                continue;
            List<FormQuantity> formQuantityList = Fn.filter(formQuantities, q -> q.itemGroupId == row.itemGroupId && q.day.equals(row.day));
            double produced = Fn.sum(formQuantityList, q -> q.quantity);
            // A previous-day group is shown only while nothing has been produced for it yet.
            if (!row.day.equals(this.day) && produced > 0)
                continue;

            View rowView = View.inflate(this, R.layout.part_cheese_form_production_row, null);
            views.tableLayout.addView(rowView);
            RowViews rv = new RowViews().init(rowView);

            if (!row.day.equals(this.day))
                rv.itemGroupTextView.setText(getString(R.string.cheese_form_booking_text_prev_day, row.itemGroupName));
            else
                rv.itemGroupTextView.setText(row.itemGroupName);

            rv.expiryDecrementButton.setOnClickListener(v -> {
                row.expiryAddition = Math.max(0, row.expiryAddition - 1);
                rv.expiryAdditionTextView.setText(NF.format(row.expiryAddition));
            });

            String expiryAdditionsText = null;
            int expiryAddition = 0;
            // The starting expiry addition is the value shared by all existing bookings, or 0 when
            // there are none. If the bookings differ, it also starts at 0 and a per-value
            // breakdown is appended to the description.
            if (!formQuantityList.isEmpty()) {
                if (formQuantityList.size() == 1) {
                    expiryAddition = formQuantityList.get(0).expiryAddition;
                } else {
                    FormQuantity first = formQuantityList.get(0);
                    if (Fn.all(formQuantityList, q -> q.expiryAddition == first.expiryAddition))
                        expiryAddition = first.expiryAddition;
                    else
                        expiryAdditionsText = expiryAdditionsText(formQuantityList);
                }
            }
            row.expiryAddition = expiryAddition;
            rv.expiryAdditionTextView.setText(NF.format(expiryAddition));

            rv.expiryIncrementButton.setOnClickListener(v -> {
                row.expiryAddition++;
                rv.expiryAdditionTextView.setText(NF.format(row.expiryAddition));
            });

            String description = expiryAdditionsText == null
                    ? row.itemGroupDescription
                    : row.itemGroupDescription + "\n\n" + expiryAdditionsText
            ;
            rv.descriptionTextView.setText(description);

            // Decrements need confirmation; increments don't.
            rv.decrementButton.setOnClickListener(v -> {
                Alert.prompt(this, R.string.cheese_form_booking_prompt_decrement, () -> {
                    addQuantity(row, -1d, () -> {
                        // The displayed count is updated by parsing its own text, not by
                        // re-reading stored totals.
                        double delta = NF.parseInt(rv.producedQtyTextView) - 1;
                        rv.producedQtyTextView.setText(NF.format(delta));
                    });
                });
            });

            rv.producedQtyTextView.setText(NF.format(produced));
            rv.incrementButton.setOnClickListener(v -> {
                addQuantity(row, 1d, () -> {
                    double delta = NF.parseInt(rv.producedQtyTextView) + 1;
                    rv.producedQtyTextView.setText(NF.format(delta));
                });
            });

            // The plan is displayed after rounding with Cheese.halfCeil.
            String plannedQty = NF.format(Cheese.halfCeil(row.quantity));
            rv.plannedQtyTextView.setText(getString(R.string.cheese_form_booking_text_plan_qty, plannedQty));

            rv.submitWeightButton.setOnClickListener(v -> {
                // A weight is only submitted when it parses to more than zero.
                double weight = NF.parseDouble(rv.weightEditText);
                if (weight > 0)
                    submitWeight(row.itemGroupId, row.itemGroupName, weight, () -> rv.weightEditText.setText(""));
                else
                    Alert.show(this, R.string.error_inputs);
            });

        }
        // The dialog is dismissed on the main loop only after every row has been added.
        Async.runOnMainLoop(this::dismissProgressDialog);
    }

    /**
     * Groups the bookings by expiry addition, sorted ascending, with summed quantities. For
     * example, additions 2, 2, 5 with quantities 3, 1, 4 give the lines "MHD+2:" with 4 and
     * "MHD+5:" with 4, joined by a newline.
     */
    private static String expiryAdditionsText(List<FormQuantity> formQuantityList) {
        List<Integer> expiryAdditions = new ArrayList<>(new HashSet<>(Fn.map(formQuantityList, q -> q.expiryAddition)));
        Collections.sort(expiryAdditions);
        return Str.join("\n", Fn.map(expiryAdditions, expiryAddition -> {
            double quantity = Fn.sum(
                    Fn.filter(formQuantityList, q -> q.expiryAddition == expiryAddition),
                    q -> q.quantity
            );
            return String.format(Locale.US, "MHD+%d: %s Stöße", expiryAddition, NF.format(quantity));
        }));
    }

    private void addQuantity(FormPlanRow row, double quantity, Runnable successHandler) {
        FormQuantity formQuantity = new FormQuantity();
        formQuantity.day = row.day;
        formQuantity.time = new Date();
        formQuantity.itemGroupId = row.itemGroupId;
        formQuantity.itemGroupName = row.itemGroupName;
        formQuantity.quantity = quantity;
        // The row's expiry addition is captured at the moment of the press, so later button
        // changes only affect later bookings.
        formQuantity.expiryAddition = row.expiryAddition;

        showProgressDialog();
        B1IO.out().updateCheeseProduction(Collections.singletonList(formQuantity),
                () -> {
                    // The displayed count changes before the recipe booking starts, whatever that
                    // booking's outcome.
                    Util.run(successHandler);
                    bookRecipeItem(row, quantity);
                },
                this::dismissProgressDialog
        );
    }

    /**
     * The sign of quantity chooses the document type. The batch quantity is the absolute count
     * times the group's pile quantity. For example, quantity -1 with a pile quantity of 12 gives
     * an IgeDoc whose batch is assigned 12.
     */
    private void bookRecipeItem(FormPlanRow result, double quantity) {
        Document document = quantity > 0
                ? new IgnDoc()
                : new IgeDoc();
        document.comments = "Ausformung " + result.itemGroupId + "(" + result.itemGroupName + ")";
        Line line = quantity > 0
                ? new IgnLine()
                : new IgeLine()
        ;

        // The line and batch are filled only once the group's recipe item has been fetched. Every
        // outcome of the fetch and of the booking dismisses the dialog opened in addQuantity.
        B1IO.in().getRecipeItemForGroup(result.itemGroupId, item -> {
            line.item = item;
            line.setUnit(item.unitStock);
            line.warehouse = item.defaultWarehouse;
            Batch batch = new Batch();
            batch.item = item;
            batch.batchNumber = result.batchNumber();
            batch.details = Integer.toString(result.itemGroupId);
            batch.cheeseItemGroup = result.itemGroupId;
            batch.cheeseExpiryAddition = result.expiryAddition;
            batch.unit = item.unitStock;
            batch.warehouse = item.defaultWarehouse;
            batch.productionDate = new Date();
            double pileQuantity = Cheese.pileQuantityForItemGroup(result.itemGroupId);
            batch.setAssignedQuantity(Math.abs(quantity) * pileQuantity);
            line.batches.add(batch);
            Set<Line> lines = Collections.singleton(line);
            B1IO.out().createDocument(document, lines, this::dismissProgressDialog, this::dismissProgressDialog);
        }, this::dismissProgressDialog);
    }

    /**
     * The weight record carries the group, the current time and the weight. The entry field is
     * cleared only after a successful submit.
     */
    private void submitWeight(int itemGroupId, String itemGroupName, double weight, Runnable successHandler) {
        FormWeighting formWeighting = new FormWeighting();
        formWeighting.itemGroupId = itemGroupId;
        formWeighting.itemGroupName = itemGroupName;
        formWeighting.dateAndTime = new Date();
        formWeighting.weight = weight;

        showProgressDialog();
        B1IO.out().submitCheeseFormProductionWeight(formWeighting,
                () -> {
                    dismissProgressDialog();
                    Util.run(successHandler);
                },
                this::dismissProgressDialog
        );
    }

    public void onClickCloseButton(View view) {
        finish();
    }

}
