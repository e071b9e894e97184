/*
 * Runs a production step that books a goods receipt: lines come from the step data passed in the
 * intent, and their quantities are filled automatically or entered by the user. onCreate stores
 * the step data, reads the optional PreFillQty action parameter and fills the header.
 * afterInitializedLines, which reads that state, builds the receipt lines and then pre-fills or
 * prompts for the first line. For the DEPT_SOLDER and DEPT_WIRE departments, clicking a line opens
 * a quantity dialog instead of the base flow. Serial and batch numbers are then generated from the
 * current server-side maximum.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcItemType;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.ign.IgnLinesActivity;
import de.cyletix.wms.ui.ipn.IpnLinesActivity;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PpcIgnActivity extends IpnLinesActivity<IgnLinesActivity.State> implements PpcExecutionStep{
    private PpcTask ppcTask;
    private StepData stepData;
    private String suggestedBatchNumber;
    private final QuantityDialog quantityDialog = new QuantityDialog();
    private boolean preFillQuantityFlag;
    /**
     * Stays null when the flag has no readable value; preFillQuantity then uses the base line's
     * open quantity instead.
     */
    private Double preFillQuantityValue;
    /**
     * Captures the number in an entry such as "PreFillQty(12.5)" as "12.5"; a bare "PreFillQty"
     * does not match, so only the flag is set.
     */
    private static final Pattern preFillQtyPattern = Pattern.compile("^PreFillQty\\(([0-9.]+)\\)");
    private static final String DEPT_SOLDER = "Löterei";
    private static final String DEPT_WIRE = "Seilfertigung";
    private double quantityPerSegment;

    @Override
    protected IgnDoc createDoc() {
        IgnDoc doc = super.createDoc();
        // Stamps the receipt with the user from the step data.
        doc.ppcUser = stepData.userInfo;
        return doc;
    }

    /**
     * Holds the header's attribute table so it can be hidden when the step shows no attributes.
     */
    private static class HeaderViews extends ViewsDeclarator {
        private ViewGroup attrTableLayout;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_ppc_ign;
    }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        stepData = intentDecoder.getModel("ppc step data");
        StepConfig config = stepData.config;
        setTitle(config.title);

        header.dateTextView.setVisibility(View.GONE);
        header.date2TextView.setVisibility(View.GONE);
        header.bpNameTextView.setVisibility(View.GONE);
        views.filterLayout.setVisibility(View.GONE);

        ppcTask = stepData.task;
        suggestedBatchNumber = stepData.suggestedBatchNumber;

        // A missing parameter becomes an empty string so that the split below cannot fail.
        String actionParameter = config.actionParameter != null ? config.actionParameter : "";
        // Splits on a semicolon plus any following spaces, so "A; PreFillQty(3)" yields "A" and
        // "PreFillQty(3)".
        List<String> actionParameters = Arrays.asList(actionParameter.split("; *"));
        String preFillFlag = Fn.find(actionParameters, p -> p.startsWith("PreFillQty"));
        if(preFillFlag != null){
            preFillQuantityFlag = true;
            Matcher m = preFillQtyPattern.matcher(preFillFlag);
            // matches() needs the whole entry to fit, so "PreFillQty(3)x" sets the flag but leaves
            // the value null.
            if(m.matches()){
                preFillQuantityValue = NF.parseDouble(m.group(1));
            }
        }

        HeaderViews headerViews = new HeaderViews().init(views.headerFrame);

        // Attribute titles and values are both placed by each config's positionInSteps; without
        // showAttributes the whole table is hidden.
        if(config.showAttributes){
            List<AttrConfig> attrConfig = stepData.attrConfig;
            PpcUiUtil.PositionGetter positionGetter = ac -> ac.positionInSteps;
            PpcUiUtil.fillAttrTitles(views.headerFrame, attrConfig, positionGetter, ppcTask.stepAttributes);
            PpcUiUtil.fillAttrs(views.headerFrame, attrConfig, positionGetter, ppcTask.stepAttributes, ppcTask);
        }else{
            headerViews.attrTableLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void afterInitializedLines() {
        super.afterInitializedLines();

        // Only step lines with an item of type Tool and a positive issued quantity become receipt
        // lines.
        List<IgnLine> lines = Fn.map(
                Fn.filter(stepData.lines,
                        l -> l.item != null && l.item.ppcItemType == PpcItemType.Tool && l.issuedQuantity > 0d),
                l -> { // map to IGN Line
                    IgnLine ignLine = createLineBasedOnLine(l);

                    // Batch- and serial-managed lines get no plain quantity here; their quantities
                    // come from batches or serials assigned later.
                    if(!ignLine.useBatches() && !ignLine.useSerials()){
                        ignLine.setQuantity(l.issuedQuantity);
                    }

                    return ignLine;
                });
        addItems(lines);

        // With the flag set, the first line is filled without asking. Otherwise, the DIAMOND
        // profile in the two listed departments gets no prompt, because those departments enter
        // quantities through onItemClick. Every other case opens the quantity input.
        if(preFillQuantityFlag){
            preFillQuantity();
        }else{
            if(Profile.prof == Profile.DIAMOND){
                String dept = Options.opts.ppcDepartment;
                if(dept.equals(DEPT_SOLDER) || dept.equals(DEPT_WIRE)){
                    // OK for automatic quantity
                }else{
                    promptForQuantity();
                }
            }else{
                promptForQuantity();
            }
        }
    }

    private void preFillQuantity() {
        // Works only on the first line of the list.
        IgnLine line = getItem(0);
        double qty = preFillQuantityValue != null ? preFillQuantityValue : getBaseLineOpenQuantity(line.baseLine, line.unit);
        String dept = Options.opts.ppcDepartment;
        // Batch lines in DEPT_WIRE get a generated batch. Other departments get a batch only if a
        // suggested number exists; otherwise no batch is added.
        if(line.useBatches()){
            if(dept.equals(DEPT_WIRE)){
                addAutoGeneratedBatch(line, qty, line.unit);
            }else{
                if(suggestedBatchNumber != null) {
                    Batch batch = new Batch();
                    batch.item = line.item;
                    batch.warehouse = line.warehouse;
                    batch.batchNumber = suggestedBatchNumber;
                    batch.unit = line.unit;
                    batch.setAssignedQuantity(qty);
                    line.batches.add(batch);
                }
            }
        }else if(line.useSerials()){
            if(dept.equals(DEPT_SOLDER)){
                // Only DEPT_SOLDER generates serials, and the cast truncates, so a quantity of 2.7
                // yields 2 serials.
                addAutoGeneratedSerials(line, (int)qty);
            }
        }else{
            line.setQuantity(qty);
        }
    }

    private void promptForQuantity(){
        IgnLine line = getItem(0);
        // Opens the quantity input screen with the base line's open quantity, the suggested batch
        // number and the current date as its starting values.
        double qty = getBaseLineOpenQuantity(line.baseLine, line.unit);
        showQuantityInputActivity(line.item, line.unit, qty, line.warehouse, false, null, suggestedBatchNumber, new Date(), null, null, false, null);
    }

    private void getQuantityPerSegment() {
        // Chains two server calls: first the next production doc, then the base quantity of its
        // component item. The dialog is dismissed only when both succeed; either failure ends the
        // activity.
        showProgressDialog();
        B1IO.in().getNextPpcDoc(((PpcDoc) baseDoc), res -> {
            B1IO.in().getComponentBaseQuantity(res.ppcDoc, res.componentLine.item, qty -> {
                quantityPerSegment = qty;
                dismissProgressDialog();
            }, PpcIgnActivity.this::reportExceptionAndFinish);
        }, PpcIgnActivity.this::reportExceptionAndFinish);
    }

    @Override
    protected void fillBatchesActivityIntent(IgnLine line, IntentEncoder intentEncoder) {
        super.fillBatchesActivityIntent(line, intentEncoder);

        // Only the line for the production doc's own item gets the suggested batch number passed
        // to the batches screen.
        if(line.item.equals(((PpcDoc) baseDoc).item)){
            intentEncoder.put("batch number", suggestedBatchNumber);
        }
    }

    @Override
    protected boolean itemMatchesFilter(IgnLine line, String filter) {
        // Tool lines never match any filter text.
        return line.item.ppcItemType !=PpcItemType.Tool
                && super.itemMatchesFilter(line, filter);
    }

    @Override
    protected void prepareView(ListItemView<LineViews, IgnLine> v) {
        super.prepareView(v);

        int pos = v.position;
        LineViews lvs = v.views;
        IgnLine line = v.item;

        if(line.item.equals(((PpcDoc) baseDoc).item)){
            // transparent background on the line of the base doc item
            v.setBackgroundResource(R.color.transparent);
        }

        // The first position shows the plain item name; later lines are labelled as discarded,
        // with their reason, or as returns.
        if(pos == 0){ // base doc line
            lvs.itemCodeTextView.setText(line.item.displayName());
        }else{
            if(line.discarded){
                lvs.itemCodeTextView.setText(getString(R.string.ppc_ign_text_discard_line, line.discardReason));
            }else{
                lvs.itemCodeTextView.setText(getString(R.string.ppc_ign_text_returns_line, line.item.displayName()));
            }
        }

        lvs.itemNameTextView.setVisibility(View.GONE);

        double lineQty = line.getQuantity();
        // Lines with a base line show the entered quantity against that line's open quantity;
        // other lines show the entered quantity alone.
        if(line.baseLine != null){
            double baseLineOpenQty = getBaseLineOpenQuantity(line.baseLine, line.unit);
            lvs.quantityTextView.setText(NF.format(lineQty, baseLineOpenQty, line.getUnitName()));
        } else {
            lvs.quantityTextView.setText(NF.format(lineQty, line.getUnitName()));
        }

        lvs.quantityTextView.setTypeface(null, Typeface.BOLD);
    }

    @Override
    protected void onItemClick(int adapterPos, View v, int listPos, IgnLine line) {
        String dept = Options.opts.ppcDepartment;
        if(dept.equals(DEPT_SOLDER) || dept.equals(DEPT_WIRE)) {

            // The dialog offers all units, starting from the item's stock unit. Serial lines get a
            // truncated count of generated serials, and batch lines get one generated batch. Plain
            // lines take the quantity and unit as entered.
            quantityDialog.show(this, line.item, UnitFilter.All, line.item.unitStock, true, (quantity, unit) -> {
                if (line.useSerials()) {
                    addAutoGeneratedSerials(line, (int) quantity);
                } else if (line.useBatches()) {
                    addAutoGeneratedBatch(line, quantity, unit);
                } else {
                    line.setQuantity(quantity);
                    line.setUnit(unit);
                }
            });
        }else{
            super.onItemClick(adapterPos, v, listPos, line);
        }
    }

    private void addAutoGeneratedSerials(IgnLine line, int quantity) {
        // Existing serials are removed before the async call, so a failed call leaves the line
        // with no serials.
        line.serials.clear();
        showProgressDialog();
        B1IO.in().getMaxSerialForDiamondBlades(preValue -> {
            // Numbering continues after the current maximum, or starts at 1 if none exists; a
            // maximum of "41" with quantity 3 gives 42, 43 and 44.
            int autoSerialPre = preValue== null ? 1 : (Integer.parseInt(preValue) + 1);
            int autoSerial;
            for (int i = 0; i < quantity; ++i) {
                Serial s = new Serial();
                s.item = line.item;
                s.warehouse = line.warehouse;
                autoSerial = autoSerialPre + i;
                s.serialNumber = Integer.toString(autoSerial);
                // Details record the generation source and the task's base doc id.
                s.details = "autogenerated/blade; "+ppcTask.baseDocId+";";
                line.serials.add(s);
            } // endfor(int i)

            refreshList();
            dismissProgressDialog();
        }, this::dismissProgressDialog);
    }

    private void addAutoGeneratedBatch(IgnLine line, double quantity, Unit unit) {
        // Replaces any previous batches with a single generated one.
        line.batches.clear();
        showProgressDialog();
        B1IO.in().getMaxBatchForDiamondWires(preValue -> {
            // The new batch number is the current maximum plus one, or 1 when the server reports
            // none.
            int autoBatch = preValue== null ? 1 : (Integer.parseInt(preValue) + 1);
            Batch b = new Batch();
            b.item = line.item;
            b.warehouse = line.warehouse;
            b.batchNumber = Integer.toString(autoBatch);
            b.details = "autogenerated/wire; "+ppcTask.baseDocId+";";
            b.setAssignedQuantity(quantity);
            b.unit = unit;
            line.batches.add(b);

            refreshList();
            dismissProgressDialog();
        }, this::dismissProgressDialog);
    }

    @Override
    protected boolean applyNullFilter() {
        return true;
    }

    @Override
    protected boolean allowEmptyBooking() {
        return true;
    }

    @Override
    protected void navigateBack() {
        // Back goes through the step cancellation prompt rather than closing directly.
        PpcUiUtil.promptForStepCancellation(this);
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return PpcIgnBatchesActivity.class;
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return PpcIgnQuantityInputActivity.class;
    }

    @Override
    protected boolean skipEditDocActivity() {
        return true;
    }
}
