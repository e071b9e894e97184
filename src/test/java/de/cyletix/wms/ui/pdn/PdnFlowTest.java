/*
 * Books goods receipts through the receipt screens and checks each result both on screen and in
 * the database with Ui.query. Most tests log in through openPdn, pick a base document by number
 * with openOrder and add quantities with receive, a scan or the quantity input. They then book
 * with book, which opens the document screen and commits. The IF test instead logs in with
 * IfCompany.login and reads its results back through B1IO's SQL client. rows collects the items of
 * the screen's list view adapter, and quantities turns them into "code quantity" text for
 * comparison.
 */
package de.cyletix.wms.ui.pdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.base.SuppliersActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Goods receipts against the seeded purchase orders and the reserve invoice of supplier V10000 on the
 * SQL + Service Layer company of the demo system, and on company IF through the Integration
 * Framework stand-in, through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PdnFlowTest
{
	@Test
	public void orderReceivedInFullAndInPartIsBookedAndReadBack() throws Exception
	{
		PdnBaseDocsActivity docs = openPdn();
		String onHand = "select round(OnHand) from OITW where ItemCode = 'A1000' and WhsCode = '01'";
		// The on-hand quantity is read before booking so that a rise of exactly 20 can be checked
		// afterwards.
		long before = ((Number) Ui.query("SBO_SL", onHand)).longValue();
		PdnLinesActivity lines = openOrder(docs, "3001");

		receive(lines, "A1000", "20", null, null);
		receive(lines, "B2000", "4", "B-NEW-1", "2027-03-31");
		// S3000 stays listed with 0.0 because it is on the order, but nothing was received for it.
		assertEquals("[A1000 20.0, B2000 4.0, S3000 0.0]", quantities(lines));

		PdnEditDocActivity edit = book(lines);
		// Confirms the done dialog that book leaves open, which leads to the booked document
		// screen.
		Ui.ok();
		PdnBookedDocActivity booked = Ui.next(edit, PdnBookedDocActivity.class);

		// The highest DocNum is taken to be the receipt just booked.
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OPDN");
		assertEquals(booked.getString(R.string.pdn_text_doc_num, String.valueOf(docNum)), booked.getTitle().toString());
		assertEquals("[A1000 20.0, B2000 4.0]", quantities(booked));
		assertEquals("A1000 20 22/0,B2000 4 22/1", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseType, '/', l.BaseLine order by l.LineNum)"
				+ " from PDN1 l join OPDN d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals(before + 20, ((Number) Ui.query("SBO_SL", onHand)).longValue());
		assertEquals("0 C,6 O", Ui.query("SBO_SL", "select group_concat(round(OpenQty), ' ', LineStatus order by LineNum) from POR1 where DocEntry = 1 and LineNum < 2"));
		// The new batch must carry the typed expiry date and its 4 units in warehouse 01.
		assertEquals("2027-03-31 4", Ui.query("SBO_SL", "select concat(b.ExpDate, ' ', round(q.Quantity)) from OBTN b join OBTQ q on q.MdAbsEntry = b.AbsEntry"
				+ " where b.ItemCode = 'B2000' and b.DistNumber = 'B-NEW-1' and q.WhsCode = '01'"));

		// Back on the orders, the history lists the receipt and shows its lines with the new batch.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(docs);
		shadowOf(docs).clickMenuItem(R.id.option_history);
		PdnHistoryActivity history = Ui.next(docs, PdnHistoryActivity.class);
		Ui.click(history, (Document d) -> d.docNum.equals(String.valueOf(docNum)));
		PdnBookedDocActivity read = Ui.next(history, PdnBookedDocActivity.class);
		// The booked screen loads its lines later, so both must be present before they are
		// searched.
		Ui.waitFor(() -> rows(read).size() == 2);
		PdnLine batchLine = Fn.find(rows(read), (PdnLine l) -> l.item.code.equals("B2000"));
		// The date is formatted back to yyyy-MM-dd so it compares with the ISO text given to
		// receive.
		assertEquals("B-NEW-1 2027-03-31", batchLine.batches.get(0).batchNumber + " "
				+ new SimpleDateFormat("yyyy-MM-dd").format(batchLine.batches.get(0).expiryDate));
	}

	@Test
	public void scannedSerialItemIsReceivedAgainstTheSuppliersOpenOrderLine() throws Exception
	{
		PdnBaseDocsActivity docs = openPdn();
		// The top button picks a supplier first. Choosing V10000 and going back hands the choice
		// to the orders screen, which then starts the lines screen.
		docs.findViewById(R.id.topButton).performClick();
		SuppliersActivity suppliers = Ui.nextForResult(docs, SuppliersActivity.class);
		Ui.click(suppliers, (BusinessPartner bp) -> bp.code.equals("V10000"));
		Ui.back(docs, suppliers);
		PdnLinesActivity lines = Ui.next(docs, PdnLinesActivity.class);

		// The scanned item's open order line is picked, then its serial numbers are entered.
		lines.handleRawTextBarcode("4000000000031");
		// Scanning the item opens a choice of its open order lines for a result, and order 3001's
		// line is chosen.
		PdnBaseLinesActivity orderLines = Ui.nextForResult(lines, PdnBaseLinesActivity.class);
		Ui.click(orderLines, (PorLine l) -> l.document.docNum.equals("3001"));
		Ui.back(lines, orderLines);
		// The lines screen opens the quantity input a moment later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PdnQuantityInputActivity input = Ui.nextForResult(lines, PdnQuantityInputActivity.class);
		Ui.loaded();
		// Into a bin of warehouse 02.
		Spinner<Warehouse> warehouses = input.findViewById(R.id.warehouseSpinner);
		// Choosing warehouse 02 is expected to reveal the bin field, hence the wait before typing
		// into it.
		warehouses.setSelectedItem(Fn.find(warehouses.getItems(), w -> w.code.equals("02")));
		Ui.waitFor(() -> input.findViewById(R.id.locationCodeEditText).isShown());
		Ui.type(input, R.id.locationCodeEditText, "02-A-01");
		Ui.type(input, R.id.serialNumberEditText, "SN-0001");
		input.findViewById(R.id.finishButton).performClick();
		// SN-0001 is refused with the serial-on-hand error. The dialog is then dismissed and a new
		// serial number is tried on the same input screen.
		assertTrue(Ui.dialogText().contains(input.getString(R.string.error_input_serial_on_hand)));
		ShadowDialog.getLatestDialog().dismiss();
		Ui.type(input, R.id.serialNumberEditText, "SN-NEW-1");
		input.findViewById(R.id.finishButton).performClick();
		Ui.back(lines, input);
		// The single serial entered gives S3000 a quantity of 1.0.
		assertEquals("[S3000 1.0]", quantities(lines));

		book(lines);
		assertEquals("1 O", Ui.query("SBO_SL", "select concat(round(OpenQty), ' ', LineStatus) from POR1 where DocEntry = 1 and LineNum = 2"));
		// The join to OSBQ keeps only bin rows with stock above zero, so the result names the bin
		// that now holds SN-NEW-1 in warehouse 02.
		assertEquals("02 1 02-A-01", Ui.query("SBO_SL", "select concat(q.WhsCode, ' ', round(q.Quantity), ' ', b.BinCode) from OSRN s join OSRQ q on q.MdAbsEntry = s.AbsEntry"
				+ " join OSBQ x on x.SnBMDAbs = s.AbsEntry and x.OnHandQty > 0 join OBIN b on b.AbsEntry = x.BinAbs where s.ItemCode = 'S3000' and s.DistNumber = 'SN-NEW-1'"));
	}

	@Test
	public void reserveInvoiceIsReceivedLikeAnOrder() throws Exception
	{
		PdnLinesActivity lines = openOrder(openPdn(), "4001");
		receive(lines, "A1000", "5", null, null);
		book(lines);
		// The receipt's line points at the reserve invoice's PCH1 line, which is left with 0 open
		// and closed after the 5 received.
		assertEquals("18 0 C", Ui.query("SBO_SL", "select concat(l.BaseType, ' ', round(p.OpenQty), ' ', p.LineStatus) from PDN1 l"
				+ " join PCH1 p on p.DocEntry = l.BaseEntry and p.LineNum = l.BaseLine where l.DocEntry = (select max(DocEntry) from OPDN)"));
	}

	@Test
	public void scannedReceiptIsBookedThroughTheIntegrationFramework() throws Exception
	{
		// Logs in to company IF instead of the demo login, so the main menu is built directly and
		// no login screen is passed.
		IfCompany.login();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PDN);
		PdnLinesActivity lines = openOrder(Ui.next(menu, PdnBaseDocsActivity.class), "3002");
		// The scanned barcode adds to A1000, as the quantities check below shows.
		lines.handleRawTextBarcode("4000000000017");
		PdnQuantityInputActivity input = Ui.nextForResult(lines, PdnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "3");
		assertEquals("[A1000 3.0, B2000 0.0]", quantities(lines));
		book(lines);

		// Company IF is read through its own SQL client, and its column names are written as
		// quoted identifiers.
		SqlClient sql = B1IO.getSqlInputClient();
		assertEquals("A1000 3 22/2/0", sql.query("select group_concat(L.\"ItemCode\" || ' ' || cast(L.\"Quantity\" as int) || ' ' || L.\"BaseType\""
				+ " || '/' || L.\"BaseEntry\" || '/' || L.\"BaseLine\") from PDN1 L where L.\"DocEntry\" = (select max(\"DocEntry\") from OPDN)"));
		assertEquals(7, ((Number) sql.query("select \"OpenQty\" from POR1 where \"DocEntry\" = 2 and \"LineNum\" = 0")).intValue());
	}

	@Test
	public void receiptSavedAsDraftResumesWithItsLines() throws Exception
	{
		PdnLinesActivity lines = openOrder(openPdn(), "3002");
		receive(lines, "A1000", "7", null, null);
		receive(lines, "B2000", "2", "B-DRF-1", "2027-04-30");

		// Leaving with "save" keeps the draft; the next start of the module offers to load it.
		lines.onBackPressed();
		// Going back offers options; the save option keeps the draft and returns to the main menu.
		Ui.option(lines.getString(R.string.pdn_lines_options_save));
		MainMenuActivity menu = Ui.next(lines, MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PDN);
		PdnBaseDocsActivity docs = Ui.next(menu, PdnBaseDocsActivity.class);
		// Opening the module again offers to load the saved draft, which restores both lines and
		// the batch number.
		Ui.option(docs.getString(R.string.pdn_base_docs_dialog_item_draft_load));
		PdnLinesActivity resumed = Ui.next(docs, PdnLinesActivity.class);
		assertEquals("[A1000 7.0, B2000 2.0]", quantities(resumed));
		assertEquals("B-DRF-1", Fn.find(rows(resumed), (PdnLine l) -> l.item.code.equals("B2000")).batches.get(0).batchNumber);

		// Booked as a draft of the ERP, the order stays open.
		Options.opts.allowDraftBookings = true;
		resumed.findViewById(R.id.bottomButton).performClick();
		PdnEditDocActivity edit = Ui.next(resumed, PdnEditDocActivity.class);
		((CheckBox) edit.findViewById(R.id.draftCheckBox)).setChecked(true);
		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		// max(ObjType) is needed because group_concat makes the query an aggregate. The newest
		// ODRF draft must have object type 20 and both lines.
		assertEquals("20 A1000 7,B2000 2", Ui.query("SBO_SL", "select concat(max(d.ObjType), ' ', group_concat(l.ItemCode, ' ', round(l.Quantity) order by l.LineNum))"
				+ " from ODRF d join DRF1 l on l.DocEntry = d.DocEntry where d.DocEntry = (select max(DocEntry) from ODRF)"));
		// The order's open quantities stay at 10 and 5, because the 7 and 2 went only into the
		// draft.
		assertEquals("10,5", Ui.query("SBO_SL", "select group_concat(round(OpenQty) order by LineNum) from POR1 where DocEntry = 2"));
	}

	@Test
	public void moreThanTheOpenQuantityOrAWrongExpiryDateIsRefused() throws Exception
	{
		// With over quantities forbidden, entering 6 of B2000 on order 3002 must bring up the
		// over-quantity error.
		Options.opts.noOverQuantity = true;
		PdnLinesActivity lines = openOrder(openPdn(), "3002");
		Ui.click(lines, (PdnLine l) -> l.item.code.equals("B2000"));
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_add_qty));
		PdnQuantityInputActivity input = Ui.nextForResult(lines, PdnQuantityInputActivity.class);
		Ui.loaded();
		Ui.type(input, R.id.quantityEditText, "6");
		Ui.type(input, R.id.batchNumberEditText, "B-OVER");
		input.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(input.getString(R.string.error_no_over_quantity)));
		ShadowDialog.getLatestDialog().dismiss();

		Ui.type(input, R.id.quantityEditText, "5");
		// Once the quantity is lowered to 5, the malformed date brings up the expiry date error
		// and the input screen stays open.
		Ui.type(input, R.id.expiryDateEditText, "31.31.2027x");
		input.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(input.getString(R.string.error_input_expiry_date)));
		assertTrue(!input.isFinishing());
	}

	private static PdnBaseDocsActivity openPdn() throws Exception
	{
		// The demo system, a login to company SL, then the tile whose module is PDN.
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PDN);
		return Ui.next(menu, PdnBaseDocsActivity.class);
	}

	private static PdnLinesActivity openOrder(PdnBaseDocsActivity docs, String docNum)
	{
		Ui.click(docs, (Document d) -> d.docNum.equals(docNum));
		PdnLinesActivity lines = Ui.next(docs, PdnLinesActivity.class);
		// The lines load after the screen starts, so at least one row must show before the caller
		// uses them.
		Ui.waitFor(() -> !rows(lines).isEmpty());
		return lines;
	}

	/** Taps the order line of the item, adds a quantity (with a new batch and expiry date) and returns. */
	private static void receive(PdnLinesActivity lines, String itemCode, String quantity, String batch, String expiry)
	{
		Ui.click(lines, (PdnLine l) -> l.item.code.equals(itemCode));
		// Tapping a line offers options; the add-quantity option opens the quantity input for a
		// result.
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_add_qty));
		PdnQuantityInputActivity input = Ui.nextForResult(lines, PdnQuantityInputActivity.class);
		Ui.loaded();
		Ui.type(input, R.id.quantityEditText, quantity);
		if (batch != null)
		{
			Ui.type(input, R.id.batchNumberEditText, batch);
			// The expiry is given as ISO yyyy-MM-dd, such as "2027-03-31", and parsed by
			// java.sql.Date.valueOf, which throws IllegalArgumentException on any other form. It
			// is then typed in the app's DF format.
			Ui.type(input, R.id.expiryDateEditText, DF.format(java.sql.Date.valueOf(expiry)));
		}
		input.findViewById(R.id.finishButton).performClick();
		// Ui.back hands the input's result back to the lines screen.
		Ui.back(lines, input);
	}

	/** Goes on to the document screen and books the lines there. */
	private static PdnEditDocActivity book(PdnLinesActivity lines)
	{
		lines.findViewById(R.id.bottomButton).performClick();
		PdnEditDocActivity edit = Ui.next(lines, PdnEditDocActivity.class);
		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		// The done dialog is left open; the first test confirms it with Ui.ok to reach the booked
		// screen.
		return edit;
	}

	private static String quantities(Activity activity)
	{
		// The quantity prints as a decimal, so 20 units show as "20.0".
		return Fn.map(rows(activity), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString();
	}

	private static <T> List<T> rows(Activity activity)
	{
		Adapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		List<T> rows = new ArrayList<>();
		// A missing adapter gives an empty list instead of an exception, so polling can start
		// before the list is set. Null items are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) != null)
				rows.add((T) adapter.getItem(i));
		return rows;
	}
}
