/*
 * Collects receipt lines for a production order and books them as an IgnDoc through B1IO. Lines
 * start from the order: for Standard orders the produced item first, then negative-quantity
 * components; for Disassembly orders all lines. Returns from IpnReturnsActivity and discard lines
 * can be added. Under COATING, scanned coating powder becomes a return line and order lines load
 * into worLines. The bottom button then skips the editor and may first issue an IgeDoc. The
 * callbacks chain sendCoatingIgeDoc, makeCoatingIgeLines, sendIgeDoc and sendIgnDoc, and every
 * failure ends the progress display.
 */
package de.cyletix.wms.ui.ipn;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.ign.IgnLinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class IpnLinesActivity<S extends IgnLinesActivity.State> extends IgnLinesActivity<S> {

	/**
	 * Warehouse code used for coating powder return lines.
	 */
	private static final String CoatingWarehouse = "03";

	/**
	 * Orders passed under "wor docs"; may be null. Under COATING with a Standard order, each one
	 * becomes a base line.
	 */
	private List<WorDoc> worDocs;
	/**
	 * Filled asynchronously in onCreate only under COATING, and stays null until that load
	 * finishes; sendCoatingIgeDoc reads it.
	 */
	private List<WorLine> worLines;
	/**
	 * Created only under COATING; sendIgnDoc reads it only in that profile.
	 */
	private FooterViews footer;

	@SuppressWarnings("WeakerAccess")
	protected final int REQUEST_RETURNS = genInt();

	@Override
	protected void onCreate(IntentDecoder in) {
		super.onCreate(in);

		HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
		if (Profile.prof == Profile.COATING) {
			footer = new FooterViews().init(views.footerFrame);
			setTitle(R.string.module_ipn_coating);
			header.dateTextView.setVisibility(View.GONE);
			header.date2TextView.setVisibility(View.GONE);
			headerViews.discardButton.setVisibility(View.GONE);
			views.topButton.setVisibility(View.GONE);
			views.bottomButton.setText(R.string.commit);
		}

		// This label is set in every profile, even where the button is hidden.
		views.topButton.setText(R.string.ipn_lines_button_add_line);

		worDocs = in.getModelList("wor docs");

		WorDoc wor = (WorDoc) baseDoc;
		// Disassembly orders get neither the returns button nor the discard button.
		if (wor != null && wor.type == WorDoc.Type.Disassembly) {
			views.topButton.setVisibility(View.GONE);
			headerViews.discardButton.setVisibility(View.GONE);
		}

		if (Profile.prof == Profile.COATING) {
			// The progress dialog stays until worLines arrive; if loading fails, the exception is
			// reported and the activity finishes.
			showProgressDialog();
			ResultHandler<List<WorLine>> rh = worLines -> {
				dismissProgressDialog();
				this.worLines = worLines;
			};
			// With a coating group code, the lines of every order in the group are loaded; without
			// one, only this order's lines.
			if (wor.coatingGroupCode == null)
				B1IO.in().getWorLines(baseDoc.docId, true, rh, this::reportExceptionAndFinish);
			else
				B1IO.in().getWorGroupLines(wor.coatingGroupCode, rh, this::reportExceptionAndFinish);
		}
	}

	@Override
	protected Class<?> getQuantityInputActivityClass() {
		return IpnQuantityInputActivity.class;
	}

	@Override
	protected int headerLayout() {
		return R.layout.header_ipn_lines;
	}

	@Override
	protected int footerLayout() {
		if (Profile.prof == Profile.COATING)
			return R.layout.footer_lines_ipn_coating;
		return super.footerLayout();
	}

	@Override
	protected boolean canDeleteListItem(int index, IgnLine model) {
		// Under COATING no line can be deleted. Otherwise index 0 is protected, which the
		// non-coating Standard path fills with the order's own WorLine.
		if (Profile.prof == Profile.COATING)
			return false;
		return index != 0;
	}

	@Override
	protected Class<?> getBatchesActivityClass() {
		return IpnBatchesActivity.class;
	}

	@Override
	protected void fillBatchesActivityIntent(IgnLine line, IntentEncoder out) {
		super.fillBatchesActivityIntent(line, out);

		out.put(IpnBatchesActivity.WOR_DOC, baseDoc);
		// IS_RETURN is true when the line's item differs from the order's produced item. So
		// existing batches are used for components but not for the produced item.
		out.put(IpnBatchesActivity.IS_RETURN, !line.item.equals(((WorDoc) baseDoc).item));
	}

	@Override
	protected Class<?> getDocEditorActivityClass() {
		return IpnEditDocActivity.class;
	}

	@Override
	protected String getBaseDocNumText(Document base) {
		WorDoc w = (WorDoc) base;
		// A coating order with group code G shows the group text; every other order shows its
		// document number.
		if (Profile.prof == Profile.COATING && w.coatingGroupCode != null)
			return getString(R.string.coating_order_group, w.coatingGroupCode);
		else
			return getString(R.string.ipn_text_base_doc_num, base.docNum);
	}

	@Override
	protected void getBaseDocLines(Document base, ResultHandler<List<? extends Line<?>>> rh, ExceptionHandler exhFail) {
		WorDoc wor = (WorDoc) base;
		if (wor.type == WorDoc.Type.Standard) {
			// Under COATING with orders passed in, each order maps to one WorLine and nothing is
			// fetched.
			if (Profile.prof == Profile.COATING && worDocs != null)
				rh.run(Fn.map(worDocs, WorLine::new));
			else {
				B1IO.in().getWorLines(wor.docId, true, lines -> {
					List<Line<?>> l = new ArrayList<>();
					// The produced-item line comes first, followed only by components with
					// negative quantity; positive-quantity lines are left out.
					l.add(new WorLine(wor));
					l.addAll(Fn.filter(lines, worLine -> worLine.quantity < 0));
					rh.run(l);
				}, exhFail);
			}
		} else if (wor.type == WorDoc.Type.Disassembly) {
			B1IO.in().getWorLines(wor.docId, true, rh::run, exhFail);
		} else
			throw new IllegalArgumentException("Production order of unknown type: " + wor.type);
	}

	@Override
	protected IgnLine createLineBasedOnLine(Line<?> baseLine) {
		return new IgnLine(baseLine);
	}

	@Override
	protected void getBaseDocTextLines(Document base, ResultHandler<List<TextLine>> th, ExceptionHandler exhFail) {
		// No text lines; the empty list is delivered through the main loop rather than directly.
		Async.runOnMainLoop(th, Collections.emptyList());
	}

	@SuppressWarnings("UnusedParameters")
	public void onClickDiscardButton(View v) {
		Item item = ((WorDoc) baseDoc).item;
		String batchNumber = null;
		// The discard uses the produced item in its stock unit and today's date. Its batch comes
		// from the first batch of the first line if one exists, otherwise it is null.
		if (!getItems().isEmpty() && !getItem(0).batches.isEmpty())
			batchNumber = getItem(0).batches.get(0).batchNumber;
		showQuantityInputActivity(item, item.unitStock, -1.0d, null, true, null, batchNumber, new Date(), null, null, true, null);
	}

	@Override
	public void onClickTopButton(View v) {
		startReturnsActivity();
	}

	protected void startReturnsActivity() {
		// The order goes under "wor doc", and the reply is matched by REQUEST_RETURNS.
		startActivityForResult(new IntentEncoder(this, IpnReturnsActivity.class)
				.put("wor doc", baseDoc)
				.finish(), REQUEST_RETURNS);

	}

	@Override
	protected void onItemClick(int position, View row, int index, IgnLine line) {
		if (Profile.prof == Profile.COATING)
			showQuantityDialog(line);
		else
			super.onItemClick(position, row, index, line);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder in) {
		super.onActivityResult(requestCode, resultCode, in);

		// The returned WorLine becomes a return IgnLine. If getMatchingLine finds an equal line,
		// that line is edited instead of a duplicate being added.
		if (requestCode == REQUEST_RETURNS && resultCode == RESULT_OK) {
			WorLine worLine = in.getModel("line");
			IgnLine temp = new IgnLine(worLine);
			temp.isReturnItem = true;
			IgnLine existing = getMatchingLine(temp);
			IgnLine target;
			if (existing != null)
				target = existing;
			else {
				target = temp;
				addItem(target);
			}
			showQuantityInputActivity(getItems().indexOf(target), target);
		}
	}

	@Override
	public void handleGS1(GS1 gs1) {
		if (Profile.prof == Profile.COATING) {
			// The barcode's item is looked up. Coating powder is handled here, and any other or
			// missing item goes to the parent. A failed lookup only closes the dialog, and the
			// scan is dropped.
			String code = gs1.getItemBarcode();
			showProgressDialog();
			B1IO.in().getItem(code, item -> {
				dismissProgressDialog();
				if (item != null && item.isCoatingPowder)
					handleScannedCoatingPowder(item, gs1.getBatchNumber());
				else
					super.handleGS1(gs1);
			}, this::dismissProgressDialog);
		} else
			super.handleGS1(gs1);
	}

	@Override
	public void handleRawTextBarcode(String raw) {
		if (Profile.prof == Profile.COATING) {
			showProgressDialog();
			// Same lookup as handleGS1, but a raw barcode carries no batch, so null is passed.
			B1IO.in().getItem(raw, item -> {
				dismissProgressDialog();
				if (item != null && item.isCoatingPowder)
					handleScannedCoatingPowder(item, null);
				else
					super.handleRawTextBarcode(raw);
			}, this::dismissProgressDialog);
		} else {
			super.handleRawTextBarcode(raw);
		}
	}

	private void handleScannedCoatingPowder(Item item, String batch) {
		// Every non-return line is removed, and return lines stay. A new return line for the
		// powder is then added and opened for quantity input at the last index with the scanned
		// batch.
		clearNonReturnLines();

		IgnLine line = new IgnLine();
		line.item = item;
		line.setUnit(item.unitStock);
		line.warehouse = B1IO.in().getWarehouse(CoatingWarehouse);
		line.isReturnItem = true;
		addItem(line);
		int index = getItems().size() - 1;
		showQuantityInputActivity(index, line, batch);
	}

	private void clearNonReturnLines() {
		Fn.forEach(Fn.filter(getItems(), v -> !v.isReturnItem), this::removeItem);
	}

	@Override
	protected void prepareView(ListItemView<LinesActivity.LineViews, IgnLine> view) {
		super.prepareView(view);

		LinesActivity.LineViews views = view.views;
		IgnLine line = view.item;

		if (Profile.prof == Profile.COATING) {
			String itemDescription;
			String quantityDescription;
			// Return rows show item code and quantity. Order rows show the order number, the
			// coating BP code if set, and the quantity plus completed/planned progress from the
			// WorDoc.
			if (line.isReturnItem) {
				itemDescription = line.item.code;
				views.itemCodeTextView.setText(itemDescription);
				views.barcodeTextView.setVisibility(View.GONE);
				quantityDescription = NF.format(line.getQuantity());
				views.quantityTextView.setText(quantityDescription);
				views.quantity2TextView.setVisibility(View.GONE);
			} else {
				WorDoc wor = line.worLine.document;
				itemDescription = wor.docNum;
				views.itemCodeTextView.setText(itemDescription);
				if (Str.nonempty(wor.item.coatingBPCode)) {
					views.barcodeTextView.setVisibility(View.VISIBLE);
					views.barcodeTextView.setText(wor.item.coatingBPCode);
				} else
					views.barcodeTextView.setVisibility(View.GONE);

				quantityDescription = NF.format(line.getQuantity());
				String completedDescription = NF.format(wor.completedQty);
				String plannedDescription = NF.format(wor.quantity);

				views.quantityTextView.setText(quantityDescription);
				views.quantity2TextView.setVisibility(View.VISIBLE);
				views.quantity2TextView.setText(getString(R.string.ipn_lines_text_qty_progress, completedDescription, plannedDescription));
			}

		}
	}

	@Override
	protected double getBaseLineOpenQuantity(Line<?> line) {
		// For a Standard order producing P, the P line gives openQuantity. A component with
		// quantity -2 and openQuantity 2 gives -2. Other lines give issuedQuantity. Disassembly
		// lines always give openQuantity.
		WorDoc wor = (WorDoc) baseDoc;
		if (wor.type == WorDoc.Type.Standard) {
			if (line.item.equals(wor.item))
				return line.openQuantity;
			else if (line.quantity < 0)
				return -line.openQuantity;
			else
				return line.issuedQuantity;
		} else if (wor.type == WorDoc.Type.Disassembly)
			return line.openQuantity;
		else
			throw new IllegalArgumentException("Unknown production order type: " + wor.type);
	}

	@Override
	public void onClickBottomButton(View v) {
		// Discarded lines take the baseLine of the produced-item line, so they book against that
		// order line; if there is no such line, they keep their own.
		IgnLine line = Fn.find(getItems(), v1 -> v1.item.equals(((WorDoc) baseDoc).item));
		if (line != null)
			for (IgnLine discard : Fn.filter(getItems(), v1 -> v1.discarded))
				discard.baseLine = line.baseLine;
		// Only COATING skips the editor and sends straight away.
		if (skipEditDocActivity()) {
			startBottomButtonProgressDisplay();
			if (Profile.prof == Profile.COATING)
				sendCoatingIgeDoc();
			else
				sendIgnDoc();
		} else
			super.onClickBottomButton(v);
	}

	protected boolean skipEditDocActivity() {
		return Profile.prof == Profile.COATING;
	}

	private void sendCoatingIgeDoc() {
		// Keeps worLines that have an item, an item code starting with "R" and openQuantity above
		// zero, whose order has a non-return line with non-zero quantity.
		List<WorLine> lines = Fn.filter(worLines, v -> {
			if (v.item == null)
				return false;
			if (v.item.code.startsWith("R") && v.openQuantity > 0) {
				IgnLine line = Fn.find(Fn.filter(getItems(), v1 -> !v1.isReturnItem), v1 -> v.document.equals(v1.worLine.document));
				return line != null && line.quantity != 0;
			}
			return false;
		});

		// With nothing to issue, only the receipt is booked.
		if (lines.isEmpty())
			sendIgnDoc();
		else {
			makeCoatingIgeLines(lines, new ArrayList<>());
		}
	}

	private void makeCoatingIgeLines(List<WorLine> lines, List<IgeLine> result) {
		// Handles one line per stock request by removing the first line from the list and
		// recursing. Example: openQuantity 5 and onHand 3 give an issue of 3. A null stock or
		// onHand of zero or less skips the line, and a lookup failure stops the chain.
		if (lines.isEmpty())
			sendIgeDoc(result);
		else {
			WorLine line = lines.get(0);
			lines.remove(line);
			B1IO.in().getItemStock(line.item, line.warehouse, stock -> {
				if (stock != null && stock.onHand > 0) {
					IgeLine ige = new IgeLine(line);
					ige.quantity = Math.min(line.openQuantity, stock.onHand);
					result.add(ige);
				}
				makeCoatingIgeLines(lines, result);
			}, this::endBottomButtonProgressDisplay);
		}
	}

	private void sendIgeDoc(List<IgeLine> lines) {
		// If no line had stock, the issue is skipped. Otherwise the receipt is booked only after
		// the issue document is created.
		if (lines.isEmpty())
			sendIgnDoc();
		else {
			IgeDoc doc = new IgeDoc();
			doc.businessPartner = baseDoc.businessPartner;
			doc.date = new Date();
			Login login = RuntimeStorage.get().getLogin();
			doc.user = login.userId;
			// The employee id is set only when the login belongs to the current company.
			if (login.isEmployeeOf(Settings.get().currentCompany))
				doc.employeeId = login.sapEmpId;
			B1IO.out().createDocument(doc, lines, this::sendIgnDoc, this::endBottomButtonProgressDisplay);
		}
	}

	private void sendIgnDoc() {
		List<IgnLine> lines;
		// COATING books every line, even zero ones, and lines with a base line take closeBaseDoc
		// from the footer checkbox. Other profiles book only positive quantities.
		if (Profile.prof == Profile.COATING) {
			lines = getItems();
			for (IgnLine line : lines) {
				if (line.baseLine != null)
					line.closeBaseDoc = footer.closeOrdersCheckBox.isChecked();
			}
		} else
			lines = Fn.filter(getItems(), v -> v.getQuantity() > 0);
		// With no lines, the user either confirms finishing without booking (when
		// allowEmptyBooking) or sees an error.
		if (lines.isEmpty()) {
			endBottomButtonProgressDisplay();
			if (allowEmptyBooking())
				Alert.prompt(this, R.string.ipn_lines_prompt_empty_booking, this::finish);
			else
				Alert.show(this, R.string.error_input_no_lines);
		} else
			B1IO.out().createDocument(createDoc(), lines, () -> {
				endBottomButtonProgressDisplay();
				Alert.show(this, R.string.alert_transfer_done, this::finish);
			}, this::endBottomButtonProgressDisplay);
	}

	protected boolean allowEmptyBooking() {
		// Hook for subclasses; here empty bookings are refused.
		return false;
	}

	protected IgnDoc createDoc() {
		IgnDoc doc = new IgnDoc();
		Login login = RuntimeStorage.get().getLogin();
		doc.user = login.userId;
		if (login.isEmployeeOf(Settings.get().currentCompany))
			doc.employeeId = login.sapEmpId;
		return doc;
	}

	@Override
	protected boolean generateCoatingBatches() {
		// Returning false turns off coating batch generation on this screen.
		return false;
	}

	/**
	 * Binds the header's discard button.
	 */
	private static class HeaderViews extends ViewsDeclarator {
		Button discardButton;
	}

	/**
	 * Binds the coating footer's close-orders checkbox.
	 */
	private static class FooterViews extends ViewsDeclarator {
		CheckBox closeOrdersCheckBox;
	}
}
