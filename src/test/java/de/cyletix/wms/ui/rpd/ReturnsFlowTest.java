/*
 * Drives the return screens end to end under Robolectric and checks each result against the
 * company database through SQL read by Ui.query. Each test logs in, taps a module tile and opens a
 * base document through openBaseDoc. It then scans items and enters quantities, books through the
 * edit screen, and compares the booked screen's title and lines with the rows written. The two
 * openBaseDoc overloads share their final steps; the longer one first sets the partner filter
 * through the partner picker. The last test feeds wrong input and checks the app's messages
 * instead of booking.
 */
package de.cyletix.wms.ui.rpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.CustomersActivity;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.base.SuppliersActivity;
import de.cyletix.wms.ui.rdn.RdnBaseDocsActivity;
import de.cyletix.wms.ui.rdn.RdnBookedDocActivity;
import de.cyletix.wms.ui.rdn.RdnEditDocActivity;
import de.cyletix.wms.ui.rdn.RdnLinesActivity;
import de.cyletix.wms.ui.rdn.RdnQuantityInputActivity;
import de.cyletix.wms.util.Fn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Returns through the app's screens: a goods return request of the supplier is returned (RPD) on
 * the SQL + Service Layer company, a return request of the customer is received back (RDN) on the
 * Integration Framework company; both booked with their stock effect and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnsFlowTest
{
	/**
	 * Returns four units of the scanned item and three of batch B-001 of B2000 against supplier
	 * V10000's request 5002 on the SL company.
	 */
	@Test
	public void goodsReturnRequestIsReturnedToItsSupplier() throws Exception
	{
		// The base documents screen comes from the RPD tile; the supplier filter is set before
		// document 5002 is tapped.
		RpdLinesActivity lines = openBaseDoc(Ui.next(openTile("SL", Module.RPD), RpdBaseDocsActivity.class), SuppliersActivity.class, "V10000", "5002", RpdLinesActivity.class);

		// The scanned barcode opens the quantity screen; the read-back below shows it became the
		// A1000 line with quantity 4.
		lines.handleRawTextBarcode("4000000000017");
		RpdQuantityInputActivity input = Ui.next(lines, RpdQuantityInputActivity.class);
		// Ui.loaded lets the quantity screen finish loading before a quantity is typed into it.
		Ui.loaded();
		Ui.enterQuantity(lines, input, "4");

		// The batch line's own batches screen: its batch is picked from stock and given a quantity.
		Ui.click(lines, (Line<?> line) -> line.item.code.equals("B2000"));
		// Tapping a line opens a list dialog of line options; the batches option is chosen by its
		// text rather than by its position.
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		Ui.click(options, (String option) -> option.equals(lines.getString(R.string.add_lines_dialog_opt_line_batches)));
		RpdBatchesActivity lineBatches = Ui.nextForResult(lines, RpdBatchesActivity.class);
		Ui.pickBatch(lineBatches, "B-001");
		Ui.type(lineBatches, R.id.quantityEditText, "3");
		lineBatches.findViewById(R.id.topButton).performClick();
		// The top button adds the picked batch with quantity 3; the wait ends once the batches
		// screen lists exactly that one entry.
		Ui.waitFor(() -> Ui.shown(lineBatches).size() == 1);
		lineBatches.findViewById(R.id.bottomButton).performClick();
		// Returning to the lines screen after the bottom button lets the batch assignment reach
		// the B2000 line before booking.
		Ui.back(lines, lineBatches);

		// Ui.book is given the edit screen and booked screen classes and returns the booked
		// screen, which is then checked against the database.
		RpdBookedDocActivity booked = Ui.book(lines, RpdEditDocActivity.class, RpdBookedDocActivity.class);

		// The highest ORPD DocNum is taken to be the return just booked, so the title and lines
		// are checked against that document.
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from ORPD");
		assertEquals(booked.getString(R.string.rpd_text_doc_num, String.valueOf(docNum)), booked.getTitle().toString());
		assertEquals("[A1000 4.0, B2000 3.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		assertEquals("A1000 4 2 0,B2000 3 2 1", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseEntry, ' ', l.BaseLine"
				+ " order by l.LineNum) from RPD1 l join ORPD d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		// Rounded on-hand of A1000 and B2000 in warehouse 01 and the quantity of batch entry 1,
		// joined by spaces.
		assertEquals("96 47 27", Ui.query("SBO_SL", "select concat(round(a.OnHand), ' ', round(b.OnHand), ' ', round(q.Quantity)) from OITW a, OITW b, OBTQ q"
				+ " where a.ItemCode = 'A1000' and a.WhsCode = '01' and b.ItemCode = 'B2000' and b.WhsCode = '01' and q.AbsEntry = 1"));
		// Status C on request entry 2, the base entry the lines point to, shows the request was
		// closed by this return.
		assertEquals("C", Ui.query("SBO_SL", "select DocStatus from OPRR where DocEntry = 2"));
	}

	/**
	 * Receives one A1000 and two of a new batch B-002 of B2000 back against customer C20000's
	 * request 6002 on the Integration Framework company.
	 */
	@Test
	public void returnRequestOfTheCustomerIsReceivedBackThroughTheIntegrationFramework() throws Exception
	{
		IfCompany.login();
		// A main menu is built directly after IfCompany.login instead of coming from the login
		// screen, as in openTile.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.RDN);
		RdnLinesActivity lines = openBaseDoc(Ui.next(menu, RdnBaseDocsActivity.class), CustomersActivity.class, "C20000", "6002", RdnLinesActivity.class);

		lines.handleRawTextBarcode("4000000000017");
		RdnQuantityInputActivity input = Ui.next(lines, RdnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "1");

		lines.handleRawTextBarcode("4000000000024");
		input = Ui.next(lines, RdnQuantityInputActivity.class);
		Ui.loaded();
		// The batch item's quantity screen needs a batch number; B-002 is typed before the
		// quantity is entered.
		Ui.type(input, R.id.batchNumberEditText, "B-002");
		Ui.enterQuantity(lines, input, "2");

		RdnBookedDocActivity booked = Ui.book(lines, RdnEditDocActivity.class, RdnBookedDocActivity.class);

		Object docNum = Ui.query("SBO_IF", "select max(DocNum) from ORDN");
		assertEquals(booked.getString(R.string.rdn_text_doc_num, String.valueOf(docNum)), booked.getTitle().toString());
		assertEquals("[A1000 1.0, B2000 2.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		assertEquals("A1000 1 2 0,B2000 2 2 1", Ui.query("SBO_IF", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseEntry, ' ', l.BaseLine"
				+ " order by l.LineNum) from RDN1 l join ORDN d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		// Same stock query as in the supplier test, but for batch entry 2, on the IF company's
		// database.
		assertEquals("101 52 22", Ui.query("SBO_IF", "select concat(round(a.OnHand), ' ', round(b.OnHand), ' ', round(q.Quantity)) from OITW a, OITW b, OBTQ q"
				+ " where a.ItemCode = 'A1000' and a.WhsCode = '01' and b.ItemCode = 'B2000' and b.WhsCode = '01' and q.AbsEntry = 2"));
		assertEquals("C", Ui.query("SBO_IF", "select DocStatus from ORRR where DocEntry = 2"));
	}

	/**
	 * Checks three messages: booking with no lines, a quantity above the open one when
	 * noOverQuantity is set, and a batch item finished without a batch number.
	 */
	@Test
	public void mistakesInTheReturnScreensGetTheAppsMessages() throws Exception
	{
		// Must be set before the quantity screen checks the typed quantity; otherwise 3 would be
		// accepted.
		Options.opts.noOverQuantity = true; // as ticked in the options screen
		MainMenuActivity menu = openTile("SL", Module.RPD);
		RpdLinesActivity lines = openBaseDoc(Ui.next(menu, RpdBaseDocsActivity.class), "5001", RpdLinesActivity.class);
		lines.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.error_input_no_lines)));
		// The message is closed before scanning, so the next Ui.dialogText call reads the next
		// message.
		ShadowDialog.getLatestDialog().dismiss();

		lines.handleRawTextBarcode("4000000000017");
		RpdQuantityInputActivity input = Ui.next(lines, RpdQuantityInputActivity.class);
		Ui.loaded();
		// Three is above the request's open quantity, which the final query reads as 2, so
		// finishing must fail.
		Ui.type(input, R.id.quantityEditText, "3");
		input.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(input.getString(R.string.error_no_over_quantity)));
		// The quantity screen stays open after the rejected input.
		assertTrue(!input.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();

		// Back at the main menu (a new one: the paused menu starts nothing until it resumes).
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.RDN);
		RdnLinesActivity returns = openBaseDoc(Ui.next(menu, RdnBaseDocsActivity.class), "6001", RdnLinesActivity.class);
		returns.handleRawTextBarcode("4000000000024");
		RdnQuantityInputActivity batchInput = Ui.next(returns, RdnQuantityInputActivity.class);
		Ui.loaded();
		Ui.type(batchInput, R.id.quantityEditText, "1");
		batchInput.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(batchInput.getString(R.string.error_input_batch_number)));
		// Reads the open quantity of return request 1's line and the summed open quantity of
		// customer request 1; "2 2" shows neither rejected input reduced them.
		assertEquals("2 2", Ui.query("SBO_SL", "select concat(round(OpenQty), ' ', (select round(sum(OpenQty)) from RRR1 where DocEntry = 1))"
				+ " from PRR1 where DocEntry = 1"));
	}

	/**
	 * Connects to the demo system, logs in to the given company and taps the module's tile; the
	 * caller picks the screen that tile opens with Ui.next.
	 */
	private static MainMenuActivity openTile(String company, Module module) throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login(company, "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == module);
		return menu;
	}

	/** Picks the partner on its screen, taps its base document with that number and returns the lines screen it opens. */
	private static <A extends Activity> A openBaseDoc(Activity docs, Class<? extends Activity> partners, String partner, String docNum, Class<A> type)
	{
		// The filter button opens the partner picker for a result, which fills the filter field
		// when it returns.
		docs.findViewById(R.id.filterSelectionButton).performClick();
		Activity picker = Ui.nextForResult(docs, partners);
		Ui.click(picker, (BusinessPartner bp) -> bp.code.equals(partner));
		Ui.back(docs, picker);
		// Confirms the picked partner code reached the filter field before a document is tapped.
		assertEquals(partner, Ui.text(docs, R.id.filterEditText));
		// Continues with the shorter overload, which taps the document.
		return openBaseDoc(docs, docNum, type);
	}

	/** Taps the base document with that number and returns the lines screen it opens. */
	private static <A extends Activity> A openBaseDoc(Activity docs, String docNum, Class<A> type)
	{
		// Fails in Ui.click if no listed document has that number, for example when the filter
		// hides it.
		Ui.click(docs, (Document doc) -> doc.docNum.equals(docNum));
		A lines = Ui.next(docs, type);
		// Waits until the lines screen lists at least one line, so later scans and clicks act on
		// the base document's lines.
		Ui.waitFor(() -> ((ListView) lines.findViewById(R.id.listView)).getAdapter().getCount() > 0);
		return lines;
	}
}
