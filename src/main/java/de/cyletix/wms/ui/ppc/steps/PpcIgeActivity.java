/*
 * Shows the lines of a base document for issuing, filtered by item group ids taken from the step's
 * action parameter, and can pre-fill their quantities. Under the DIAMOND profile with the
 * "Mischen" department, onCreate starts a chain of callbacks: handleNextDoc, then
 * handleQuantityPerSegment, then handleIttLines. This chain fills the segment counts that the user
 * edits in the header. The open quantity of each line is derived from those counts and the
 * matching ITT line. The bottom button then changes the quantity on the base document and on the
 * next document's component line before the inherited booking runs.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.NextDocResponse;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.ipe.IpeLinesActivity;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PpcIgeActivity extends IpeLinesActivity implements PpcExecutionStep {
	
	/**
	 * Read from the intent in onCreate; supplies the step config, suggested batch number,
	 * attribute configs and the user info put on the created document.
	 */
	private StepData stepData;
	/**
	 * Stays null until handleIttLines runs, and getBaseLineOpenQuantity returns 0 for every line
	 * until then.
	 */
	private List<IttLine> ittLines;
	
	/**
	 * First entry of the action parameter: a comma list of item group ids, where a leading "!"
	 * inverts the filter; empty means no filtering.
	 */
	private String baseLinesFilter;
	private boolean preFillQuantityFlag;
	/**
	 * Null when the PreFillQty parameter has no readable value, in which case each line's own open
	 * quantity is pre-filled.
	 */
	private Double preFillQuantityValue;
	private String suggestedBatchNumber;

    private PpcDoc nextPpcDoc;
    private PpcLine componentLine;
    
    /**
     * Counts in segments: original is the next document's quantity rounded; total and booking are
     * derived from the base document and quantityPerSegment.
     */
    private int originalSegmentQuantity;
    private int totalSegmentQuantity;
    private int bookingSegmentQuantity;
    private double additionPercent;
    private double quantityPerSegment;

	private DiamondMixHeaderViews diamondMixHeaderViews;
	private DiamondMixFooterViews diamondMixFooterViews;
	
	@Override
	protected void onCreate(IntentDecoder intentDecoder) {
		super.onCreate(intentDecoder);
		
		stepData = intentDecoder.getModel("ppc step data");
		suggestedBatchNumber = stepData.suggestedBatchNumber;
		StepConfig config = stepData.config;
		
		setTitle(config.title);
		
		views.topButton.setVisibility(View.GONE);

		// The progress dialog shown here is dismissed only in handleIttLines, at the end of the
		// callback chain; a failure at any step reports the error and finishes the activity.
		if (useDiamondMixCustomization()) {
			diamondMixHeaderViews = new DiamondMixHeaderViews().init(views.headerFrame);
			setAllEditTexts(diamondMixHeaderViews.getEditTexts());
			diamondMixFooterViews = new DiamondMixFooterViews().init(views.footerFrame);

			showProgressDialog();
			B1IO.in().getNextPpcDoc((PpcDoc) baseDoc, this::handleNextDoc, this::reportExceptionAndFinish);
		}

		// A null parameter becomes "", which splits into one empty string, so get(0) still
		// succeeds. For example, "3, 5; PreFillQty(2.5)" gives the filter "3, 5" and the pre-fill
		// entry.
		String[] split = (config.actionParameter != null ? config.actionParameter : "").split("; *");
		List<String> parameters = Arrays.asList(split);
		baseLinesFilter = parameters.get(0);
		// A PreFillQty entry that does not match the pattern still sets the flag but leaves the
		// value null.
		String preFillQtyParam = Fn.find(parameters, (p) -> p.matches("^PreFillQty.*"));
		if (preFillQtyParam != null) {
			preFillQuantityFlag = true;
			Matcher matcher = preFillQtyPattern.matcher(preFillQtyParam);
			if (matcher.matches()) {
				preFillQuantityValue = NF.parseDouble(matcher.group(1));
			}
		}

		HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
		if (config.showAttributes) {
			List<AttrConfig> configs = stepData.attrConfig;
			PpcTask task = (PpcTask) baseDoc;
			AttrValue[] attributes = task.stepAttributes;
			PpcUiUtil.PositionGetter positionGetter = (cfg) -> cfg.positionInSteps;
			PpcUiUtil.fillAttrTitles(headerViews.attrTableLayout, configs, positionGetter, attributes);
			PpcUiUtil.fillAttrs(headerViews.attrTableLayout, configs, positionGetter, attributes, task);
		} else {
			headerViews.attrTableLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected Class<?> getBatchesActivityClass() {
		return PpcIgeBatchesActivity.class;
	}

	@Override
	protected void fillBatchesActivityIntent(IgeLine igeLine, IntentEncoder intentEncoder) {
		super.fillBatchesActivityIntent(igeLine, intentEncoder);
		// Outside the mixing department the suggested batch number is passed on, so the batches
		// screen can start with it.
		if (Profile.prof == Profile.DIAMOND && !Options.opts.ppcDepartment.equals("Mischen")) {
			intentEncoder.put("batch number", suggestedBatchNumber);
		}
	}

	private boolean useDiamondMixCustomization() {
		return Profile.prof == Profile.DIAMOND && Options.opts.ppcDepartment.equals("Mischen");
	}

	@Override
	protected int headerLayout() {
		return useDiamondMixCustomization()
				? R.layout.header_ppc_ige_diamond_mix
				: R.layout.header_ppc_generic_step;
	}

	@Override
	protected int footerLayout() {
		return useDiamondMixCustomization()
				? R.layout.footer_lines_ppc_ige_diamond_mix
				: super.footerLayout();
	}

	private void handleNextDoc(NextDocResponse nextDocResponse) {
		nextPpcDoc = nextDocResponse.ppcDoc;
		componentLine = nextDocResponse.componentLine;
		originalSegmentQuantity = (int) Math.round(nextPpcDoc.quantity);
		diamondMixHeaderViews.originalQtyTextView.setText(NF.format(originalSegmentQuantity));
		B1IO.in().getComponentBaseQuantity(
				nextPpcDoc, componentLine.item, this::handleQuantityPerSegment, this::reportExceptionAndFinish);
	}

	private void handleQuantityPerSegment(double quantityPerSegment) {
		this.quantityPerSegment = quantityPerSegment;
		PpcDoc ppcDoc = (PpcDoc) baseDoc;
		// Example: a base quantity of 1000 with 50 per segment gives a total of 20. With an
		// original of 18, the addition is (20 - 18) * 100 / 18 ≈ 11.1 percent. A completed
		// quantity of 250 is 5 segments, so booking is 15.
		totalSegmentQuantity = (int) Math.round(ppcDoc.quantity / quantityPerSegment);
		additionPercent = (totalSegmentQuantity - originalSegmentQuantity) * 100.0 / originalSegmentQuantity;
		int completedSegmentQuantity = (int) Math.round(ppcDoc.completedQty / quantityPerSegment);
		bookingSegmentQuantity = totalSegmentQuantity - completedSegmentQuantity;
		updateHeader();
		B1IO.in().getIttLines(ppcDoc.item.code, this::handleIttLines, this::reportExceptionAndFinish);
	}

	private void handleIttLines(List<IttLine> ittLines) {
		this.ittLines = ittLines;
		dismissProgressDialog();
		refreshList();
		updateFooter();
	}

	@Override
	protected void onEditTextFocusChange(View view, boolean hasFocus) {
		super.onEditTextFocusChange(view, hasFocus);
		if (!useDiamondMixCustomization()) return;

		if (hasFocus) {
			// Clears a lone "0" on focus so the user can type a new percentage directly.
			if (view == diamondMixHeaderViews.addedQtyEditText
					&& diamondMixHeaderViews.addedQtyEditText.getText().toString().equals("0")) {
				diamondMixHeaderViews.addedQtyEditText.setText("");
			}
		} else {
			// the booking quantity follows the total as long as it was left at the full total
			if (view == diamondMixHeaderViews.addedQtyEditText) {
				// Example: an original of 18 with 10 percent gives round(1.8) = 2, so the total
				// becomes 20.
				additionPercent = NF.parseDouble(diamondMixHeaderViews.addedQtyEditText);
				int additionQuantity = (int) Math.round(originalSegmentQuantity * additionPercent / 100);
				double oldTotalSegmentQuantity = totalSegmentQuantity;
				totalSegmentQuantity = originalSegmentQuantity + additionQuantity;
				// Booking follows the new total only when it still equalled the old total; a
				// booking value the user chose is kept.
				if (bookingSegmentQuantity == oldTotalSegmentQuantity) {
					bookingSegmentQuantity = totalSegmentQuantity;
				}
			} else if (view == diamondMixHeaderViews.totalQtyEditText) {
				double oldTotalSegmentQuantity = totalSegmentQuantity;
				totalSegmentQuantity = NF.parseInt(diamondMixHeaderViews.totalQtyEditText);
				// A total of zero falls back to the original count, and the percentage is
				// recomputed from it.
				if (totalSegmentQuantity == 0) {
					totalSegmentQuantity = originalSegmentQuantity;
				}
				additionPercent = (totalSegmentQuantity - originalSegmentQuantity) * 100.0 / originalSegmentQuantity;
				if (bookingSegmentQuantity == oldTotalSegmentQuantity) {
					bookingSegmentQuantity = totalSegmentQuantity;
				}
			} else if (view == diamondMixHeaderViews.bookingQtyEditText) {
				bookingSegmentQuantity = NF.parseInt(diamondMixHeaderViews.bookingQtyEditText);
				// A booking of zero falls back to the full total.
				if (bookingSegmentQuantity == 0) {
					bookingSegmentQuantity = totalSegmentQuantity;
				}
			}
			// Writes the normalised values back, then reloads the list so every open quantity is
			// recomputed from the new booking count before the footer sums them.
			updateHeader();
			refreshList();
			updateFooter();
		}
	}

	private void updateHeader() {
		diamondMixHeaderViews.addedQtyEditText.setText(NF.format(additionPercent));
		diamondMixHeaderViews.totalQtyEditText.setText(NF.format(totalSegmentQuantity));
		diamondMixHeaderViews.bookingQtyEditText.setText(NF.format(bookingSegmentQuantity));
	}

	private void updateFooter() {
		double totalQuantity = 0;
		// Adds up the open quantities of all shown items, each in its own line unit.
		for (IgeLine igeLine : getItems()) {
			totalQuantity += getBaseLineOpenQuantity(igeLine.baseLine, igeLine.unit);
		}
		diamondMixFooterViews.totalQtyTextView.setText(getString(R.string.ppc_ige_text_total_qty, NF.format(totalQuantity)));
	}

	@Override
	protected void getBaseDocLines(
			Document document,
			ResultHandler<List<? extends Line<?>>> resultHandler,
			ExceptionHandler exceptionHandler) {
		B1IO.in().getPpcLines(
				document.docId,
				ppcLines -> {
					// Only lines with an item and manual issue are offered.
					ppcLines = Fn.filter(ppcLines, (l) -> l.item != null && l.isManualIssue());
					String linesFilter = baseLinesFilter;
					if (Str.empty(linesFilter)) {
						resultHandler.run(ppcLines);
					} else {
						// XOR with the flag: "3, 5" keeps only items in groups 3 or 5, while "!3,
						// 5" keeps every other group.
						boolean invertFilter = linesFilter.startsWith("!");
						linesFilter = linesFilter.replaceFirst("^!", "");
						String[] split = linesFilter.split(", *");
						List<Integer> groupIds = new ArrayList<>();
						for (String element : split) {
							groupIds.add(NF.parseInt(element));
						}
						List<PpcLine> lines = Fn.filter(
								ppcLines, (l) ->  invertFilter ^ groupIds.contains(l.item.groupId));
						resultHandler.run(lines);
					}
				},
				exceptionHandler);
	}

	@Override
	protected void handleBaseDocLines(List<? extends Line<?>> docLines) {
		super.handleBaseDocLines(docLines);
		// With no lines left after filtering, there is nothing to issue, so the screen closes.
		if (docLines.isEmpty()) {
			finish();
		}
	}

	@Override
	protected double getBaseLineOpenQuantity(Line<?> line) {
		if (!useDiamondMixCustomization()) {
			return super.getBaseLineOpenQuantity(line);
		} if (ittLines == null) {
			return 0;
		} else {
			IttLine ittLine = Fn.find(ittLines, (l) -> l.item.equals(line.item));
			if (ittLine == null) {
				return 0;
			}
			// Example: an ITT quantity of 2.5 per segment with 15 booking segments is 37.5. After
			// 10 already issued, 27.5 is open; the result never goes below 0.
			return Math.max(0, ittLine.quantity * bookingSegmentQuantity - line.issuedQuantity);
		}
	}

	@Override
	protected IgeLine createLineBasedOnLine(Line<?> line) {
		IgeLine igeLine = super.createLineBasedOnLine(line);
		// Pre-filling skips location-managed and serial-managed lines. Batch-managed lines get one
		// new batch with the suggested number; plain lines get their quantity set.
		if (preFillQuantityFlag) {
			if (!igeLine.useLocations()) {
				if (igeLine.useBatches()) {
					Batch batch = new Batch();
	                batch.item = igeLine.item;
	                batch.warehouse = igeLine.warehouse;
	                batch.unit = igeLine.unit;
	                batch.setAssignedQuantity(
	            		Util.ifNull(preFillQuantityValue, line.openQuantity)
    			    );
	                batch.batchNumber = suggestedBatchNumber;
	                igeLine.batches.add(batch);
				} else if (!igeLine.useSerials()) {
					igeLine.setQuantity(
			    		Util.ifNull(preFillQuantityValue, line.openQuantity)
				    );
				}
			}
		}
		return igeLine;
	}

	@Override
	public void onClickBottomButton(View anchor) {
		if (!useDiamondMixCustomization()) {
			super.onClickBottomButton(anchor);
		} else {
			// The new document quantity is the whole total in segments, not the booking count. The
			// inherited booking runs only after both remote changes succeed; a failure just ends
			// the progress display.
			final double quantity = totalSegmentQuantity * quantityPerSegment;
			startBottomButtonProgressDisplay();
			B1IO.out().changePpcDocQuantity(
				(PpcDoc) baseDoc,
				quantity,
				() -> {
					B1IO.out().changePpcLineQuantity(nextPpcDoc, componentLine.lineId, quantity,
					() -> {
						endBottomButtonProgressDisplay();
						super.onClickBottomButton(anchor);
					},
					this::endBottomButtonProgressDisplay);
				},
				this::endBottomButtonProgressDisplay);
		}
	}

	@Override
	protected IgeDoc createDoc() {
		IgeDoc doc = super.createDoc();
		doc.ppcUser = stepData.userInfo;
		return doc;
	}

	@Override
	protected void navigateBack() {
		// Back navigation asks whether to cancel the step instead of leaving directly.
		PpcUiUtil.promptForStepCancellation(this);
	}

	@Override
	protected boolean allowEmptyBooking() {
		return true;
	}

	@Override
	protected boolean skipEditDocActivity() {
		return true;
	}

	/**
	 * Because matches() needs the whole string, "PreFillQty(2.5)" yields 2.5, but any text after
	 * the closing parenthesis makes the match fail.
	 */
	private static final Pattern preFillQtyPattern = Pattern.compile("^PreFillQty\\(([0-9.]+)\\)");

	private static class HeaderViews extends ViewsDeclarator {
		private ViewGroup attrTableLayout;
	}

	private static class DiamondMixHeaderViews extends ViewsDeclarator {
		private TextView originalQtyTextView;
		private EditText addedQtyEditText;
		private EditText totalQtyEditText;
		private EditText bookingQtyEditText;
	}

	private static class DiamondMixFooterViews extends ViewsDeclarator {
		private TextView totalQtyTextView;
	}
}
