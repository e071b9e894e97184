/*
 * Runs a production step that transfers manually issued materials from one warehouse to another.
 * onCreate stores the step data and fills the header. onFirstCreate reads the two warehouse codes
 * and builds one transfer line per manual-issue step line. It then subtracts quantities already
 * moved by related transfer docs before showing the lines. Clicking a line sets its quantity as a
 * single batch with the suggested batch number. makeWtrDoc links the resulting transfer to the
 * production task.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;
import android.view.ViewGroup;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sl.models.wtr.SlWtrDoc;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.ui.wtr.WtrLinesActivity;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class PpcMatsWtrActivity extends WtrLinesActivity<WtrLinesActivity.State> implements PpcExecutionStep{
    private StepConfig stepConfig;
    private PpcTask ppcTask;
    private List<PpcLine> ppcLines;
    private String suggestedBatchNumber;
    private final QuantityDialog quantityDialog = new QuantityDialog();
    private StepData stepData;

    private static class HeaderViews extends ViewsDeclarator {
        private ViewGroup attrTableLayout;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_ppc_generic_step;
    }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        // The top button is hidden for this step.
        views.topButton.setVisibility(View.GONE);

        stepData = intentDecoder.getModel("ppc step data");
        stepConfig = stepData.config;
        ppcTask = stepData.task;
        ppcLines = stepData.lines;
        suggestedBatchNumber = stepData.suggestedBatchNumber;

        setTitle(stepConfig.title);

        HeaderViews headerViews = new HeaderViews().init(views.headerFrame);

        // Attributes are placed by positionInSteps; without showAttributes the attribute table is
        // hidden.
        if(stepConfig.showAttributes){
            List<AttrConfig> attrConfig = stepData.attrConfig;
            PpcUiUtil.PositionGetter positionGetter = ac -> ac.positionInSteps;
            PpcUiUtil.fillAttrTitles(views.headerFrame, attrConfig, positionGetter, ppcTask.stepAttributes);
            PpcUiUtil.fillAttrs(views.headerFrame, attrConfig, positionGetter, ppcTask.stepAttributes, ppcTask);
        }else{
            headerViews.attrTableLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder intentDecoder) {
        super.onFirstCreate(intentDecoder);

        // The first code names the source warehouse and the second the target. Fewer than two
        // codes ends the activity; extra codes are ignored.
        String[] whCodes = stepConfig.actionParams();
        if(whCodes.length < 2){
            reportExceptionAndFinish(new Exception("Bad step config parameter."));
            return;
        }

        Warehouse whFrom = B1IO.in().getWarehouse(whCodes[0]);
        Warehouse whTo = B1IO.in().getWarehouse(whCodes[1]);

        // An unknown code for either warehouse ends the activity.
        if(whFrom == null || whTo == null){
            reportExceptionAndFinish(new Exception("Warehouse not found."));
            return;
        }

        // Only step lines with an item that are manually issued are transferred. Each line starts
        // in the item's stock unit, with the step line's quantity as its open quantity.
        List<WtrLine> wtrLines = Fn.map(
                Fn.filter(ppcLines,
                        ppcLine -> ppcLine.item != null && ppcLine.isManualIssue()),
                (PpcLine ppcLine) -> {
                    // map to WTR Line
                    WtrLine wtrLine = new WtrLine();
                    wtrLine.item = ppcLine.item;
                    wtrLine.warehouse = whFrom;
                    wtrLine.warehouseTo = whTo;
                    wtrLine.setUnit(ppcLine.item.unitStock);

                    wtrLine.openQuantity = ppcLine.quantity;
                    return wtrLine;
                });

        showProgressDialog();
        // Every matching item line across all related transfer docs reduces the open quantity,
        // floored at zero. Open 10 minus 4 gives 6; minus 7 more gives max(0, -1) = 0.
        B1IO.in().getRelatedWtrDocs(ppcTask.docId, docs -> {
            for(WtrLine wtrLine : wtrLines) {
                for(SlWtrDoc doc : docs){
                    for(SlWtrDoc.Line wtrDocLine : doc.StockTransferLines){
                        if(wtrLine.item.code.equals(wtrDocLine.ItemCode)){
                            wtrLine.openQuantity = Math.max(0, wtrLine.openQuantity - wtrDocLine.Quantity.doubleValue());
                        }
                    }
                }
            }
            // Lines appear only after the related docs are loaded; a failure ends the activity
            // instead.
            addItems(wtrLines);
            dismissProgressDialog();
        }, PpcMatsWtrActivity.this::reportExceptionAndFinish);
    }

    @Override
    protected void prepareView(ListItemView<LineViews, WtrLine> v) {
        super.prepareView(v);

        LineViews lvs = v.views;
        WtrLine line = v.item;

        // Shows the entered quantity against the remaining open quantity.
        lvs.quantityTextView.setText(NF.format(line.getQuantity(), line.openQuantity, line.unitName));
    }

    @Override
    protected void onItemClick(int adapterPos, View v, int listPos, WtrLine line) {
        quantityDialog.show(this, line.item, UnitFilter.All, line.unit, true, (quantity, unit) -> {
            // Old batches are dropped, so the line always ends with exactly one batch carrying the
            // entered quantity and unit.
            line.batches.clear();
            line.setUnit(unit);
            Batch b = new Batch();
            b.item = line.item;
            b.batchNumber = suggestedBatchNumber;
            b.unit = unit;
            b.warehouse = line.warehouse;
            b.setAssignedQuantity(quantity);
            line.batches.add(b);
            refreshList();
        });
    }


    @Override
    protected WtrDoc makeWtrDoc() {
        WtrDoc doc = new WtrDoc();
        // Ties the transfer to the task's doc id, puts the task's doc number in the comments and
        // records the step user.
        doc.ppcDocId = ppcTask.docId;
        doc.comments = getString(R.string.ppc_mats_wtr_text_doc_comment, ppcTask.docNum);
        doc.ppcUser = stepData.userInfo;
        return doc;
    }


    @Override
    protected boolean skipEditDocActivity() {
        return true;
    }

    @Override
    protected void navigateBack() {
        // Back goes through the step cancellation prompt rather than closing directly.
        PpcUiUtil.promptForStepCancellation(this);
    }
}
