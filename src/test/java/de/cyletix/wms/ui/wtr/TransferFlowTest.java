/*
 * Drives stock transfer and transfer request screens end to end under Robolectric and checks the
 * booked documents and stock in the company databases. Tests open a module through open or, for
 * the Integration Framework company, a directly built main menu. They scan items, bins, batches
 * and serials, and set warehouses through select and serials through serial. Before moving stock
 * they read quantities through number and the query constants, then assert differences after
 * booking rather than fixed totals. Shared helpers moveBatchAndSerial with
 * assertBatchAndSerialMoved, and requestTwoLines with request, run the same flow against either
 * company.
 */
package de.cyletix.wms.ui.wtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.wtq.WtqBookedDocActivity;
import de.cyletix.wms.ui.wtq.WtqEditDocActivity;
import de.cyletix.wms.ui.wtq.WtqLinesActivity;
import de.cyletix.wms.ui.wtq.WtqQuantityInputActivity;
import de.cyletix.wms.util.Fn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stock transfers (WTR) and transfer requests (WTQ) through the app's screens, on the SQL +
 * Service Layer company of the demo system and on the Integration Framework company.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferFlowTest
{
	/**
	 * On-hand of batch entry 1 of B2000 in bin entry 1; the batch-and-serial tests expect it to
	 * fall by 4.
	 */
	private static final String BATCH_IN_SOURCE_BIN = "select OnHandQty from OBBQ where ItemCode = 'B2000' and SnBMDAbs = 1 and BinAbs = 1";
	/**
	 * Combined on-hand of B2000 and S3000 in warehouse 13; expected to rise by 5, the 4 batch
	 * units plus the 1 serial unit.
	 */
	private static final String IN_TARGET_WAREHOUSE = "select sum(OnHand) from OITW where ItemCode in ('B2000', 'S3000') and WhsCode = '13'";
	private static final String REQUEST_LINE_OPEN = "select OpenQty from WTQ1 where DocEntry = 1 and LineNum = 0";
	private static final String BATCH_LINE_OPEN = "select OpenQty from WTQ1 where DocEntry = 1 and LineNum = 1";
	/**
	 * Coalesce turns an empty bin into 0 instead of null, which number could not cast.
	 */
	private static final String BATCH_IN_TARGET_BIN = "select coalesce(sum(OnHandQty), 0) from OBBQ where ItemCode = 'B2000' and SnBMDAbs = 1 and BinAbs = 2";
	/**
	 * No coalesce here, so number works only if A1000 already has a row for bin entry 2 before the
	 * move.
	 */
	private static final String IN_TARGET_BIN = "select OnHandQty from OIBQ where ItemCode = 'A1000' and BinAbs = 2";

	@Test
	public void batchAndSerialAreMovedFromBinToBinOfAnotherWarehouse() throws Exception
	{
		WtrBaseDocsActivity docs = open(Module.WTR, WtrBaseDocsActivity.class);
		// With no request checked, the top button starts a transfer with no lines; compare the
		// test where request 7001 is checked first.
		docs.findViewById(R.id.topButton).performClick();
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);

		// Read before the move so that the checks compare differences rather than seeded totals.
		double inSourceBin = number("SBO_SL", BATCH_IN_SOURCE_BIN), inTargetWarehouse = number("SBO_SL", IN_TARGET_WAREHOUSE);
		moveBatchAndSerial(lines);
		// The booked screen returned by Ui.book is passed on together with the earlier quantities
		// for the delta checks.
		assertBatchAndSerialMoved("SBO_SL", Ui.book(lines, WtrEditDocActivity.class, WtrBookedDocActivity.class), inSourceBin, inTargetWarehouse);
	}

	@Test
	public void transferIsBookedForTheIntegrationFrameworkCompany() throws Exception
	{
		IfCompany.login();
		// A main menu is built directly after IfCompany.login rather than through open.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.WTR);
		WtrBaseDocsActivity docs = Ui.next(menu, WtrBaseDocsActivity.class);
		docs.findViewById(R.id.topButton).performClick();
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);
		// Read on the IF company's database, where the same queries and deltas are then checked.
		double inSourceBin = number("SBO_IF", BATCH_IN_SOURCE_BIN), inTargetWarehouse = number("SBO_IF", IN_TARGET_WAREHOUSE);
		moveBatchAndSerial(lines);
		assertBatchAndSerialMoved("SBO_IF", Ui.book(lines, WtrEditDocActivity.class, WtrBookedDocActivity.class), inSourceBin, inTargetWarehouse);
	}

	/** Moves 4 of batch B-001 from bin 02-A-01 to 13-A-01, and serial SN-1301 from 02-A-01 to 13-A-02. */
	private static void moveBatchAndSerial(WtrLinesActivity<?> lines)
	{
		lines.handleRawTextBarcode("4000000000024");
		WtrQuantityInputActivity input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		// On the quantity screen a scanned bin code sets the source bin before the target
		// warehouse is chosen.
		input.handleRawTextBarcode("02-A-01");
		select(input, R.id.toWarehouseSpinner, "13");
		Ui.type(input, R.id.destLocationCodeEditText, "13-A-01");
		// Scanning the batch number picks B-001 before its quantity of 4 is entered.
		input.handleRawTextBarcode("B-001");
		Ui.enterQuantity(lines, input, "4");

		lines.handleRawTextBarcode("4000000000031");
		input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		// The serial item's source warehouse is chosen explicitly rather than taken from a scanned
		// bin.
		select(input, R.id.warehouseSpinner, "02");
		select(input, R.id.toWarehouseSpinner, "13");
		input.handleRawTextBarcode("13-A-02");
		serial(input, "SN-1301");
		// The serial line is finished without typing a quantity; the booked screen later shows
		// S3000 at 1.0.
		input.findViewById(R.id.finishButton).performClick();
		// Waits for the quantity screen to hand back to the lines screen before the next step.
		Ui.back(lines, input);
	}

	/** The stand-in holds the transfer of moveBatchAndSerial and the moved stock, and the screen shows it. */
	private static void assertBatchAndSerialMoved(String db, WtrBookedDocActivity booked, double inSourceBin, double inTargetWarehouse) throws Exception
	{
		Object docNum = Ui.query(db, "select max(DocNum) from OWTR");
		// The document number is passed to the format string as the queried object, not converted
		// to a string first.
		assertEquals(booked.getString(R.string.wtr_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[B2000 4.0, S3000 1.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		// Each line reads as item, source warehouse, '>', target warehouse and rounded quantity,
		// ordered by line number.
		assertEquals("B2000 02>13 4,S3000 02>13 1", Ui.query(db, "select group_concat(l.ItemCode, ' ', l.FromWhsCod, '>', l.WhsCode, ' ', round(l.Quantity) order by l.LineNum)"
				+ " from WTR1 l join OWTR d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		// Reads the batch held in bin entry 1301 with its bin code, batch number and rounded
		// quantity.
		assertEquals("13-A-01 B-001 4", Ui.query(db, "select concat(b.BinCode, ' ', n.DistNumber, ' ', round(q.OnHandQty)) from OBBQ q"
				+ " join OBIN b on b.AbsEntry = q.BinAbs join OBTN n on n.AbsEntry = q.SnBMDAbs where q.BinAbs = 1301"));
		// The delta of zero tolerance means exactly 4 left the bin.
		assertEquals(inSourceBin - 4, number(db, BATCH_IN_SOURCE_BIN), 0);
		assertEquals(inTargetWarehouse + 5, number(db, IN_TARGET_WAREHOUSE), 0);
		// Finds the bin that holds one unit of SN-1301.
		assertEquals("13-A-02 SN-1301", Ui.query(db, "select concat(b.BinCode, ' ', n.DistNumber) from OSBQ q"
				+ " join OBIN b on b.AbsEntry = q.BinAbs join OSRN n on n.AbsEntry = q.SnBMDAbs where n.DistNumber = 'SN-1301' and q.OnHandQty = 1"));
	}

	@Test
	public void linesWithoutAllTargetBinsAreNotBookedUntilTheyAreGivenOnTheirScreens() throws Exception
	{
		// Builds a transfer where neither line gets a target bin on its quantity screen, so
		// booking must first be refused.
		WtrBaseDocsActivity docs = open(Module.WTR, WtrBaseDocsActivity.class);
		docs.findViewById(R.id.topButton).performClick();
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);
		lines.handleRawTextBarcode("4000000000017");
		WtrQuantityInputActivity input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		input.handleRawTextBarcode("02-A-01");
		select(input, R.id.toWarehouseSpinner, "13");
		// A1000 goes from bin 02-A-01 to warehouse 13 without a target bin.
		Ui.enterQuantity(lines, input, "5");
		lines.handleRawTextBarcode("4000000000031");
		input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		select(input, R.id.warehouseSpinner, "02");
		select(input, R.id.toWarehouseSpinner, "13");
		// Serial SN-1302 is added without scanning a target bin, unlike in moveBatchAndSerial.
		serial(input, "SN-1302");
		input.findViewById(R.id.finishButton).performClick();
		Ui.back(lines, input);

		lines.findViewById(R.id.bottomButton).performClick();
		// Booking is refused with the unfinished-allocation message while any line lacks a target
		// bin.
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.wtr_lines_alert_unfinished_allocation)));
		ShadowDialog.getLatestDialog().dismiss();

		Ui.click(lines, (Line<?> l) -> l.item.code.equals("A1000"));
		// The line's target bins option opens the bins screen, where scanning 13-A-02 assigns it
		// before the bottom button confirms.
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_to_locations));
		WtrLocationsActivity bins = Ui.nextForResult(lines, WtrLocationsActivity.class);
		bins.handleRawTextBarcode("13-A-02");
		bins.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, bins);
		Ui.click(lines, (Line<?> l) -> l.item.code.equals("S3000"));
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_serials));
		WtrSerialsActivity serials = Ui.nextForResult(lines, WtrSerialsActivity.class);
		Ui.click(serials, (Serial serial) -> serial.serialNumber.equals("SN-1302"));
		// Tapping a serial opens a bins screen for that serial alone, so the target bin is set per
		// serial.
		LocationsActivity serialBins = Ui.nextForResult(serials, LocationsActivity.class);
		Ui.loaded();
		serialBins.handleRawTextBarcode("13-A-01");
		// The bins screen returns to the serials screen first; the serials screen is then
		// confirmed and returns to the lines screen.
		Ui.back(serials, serialBins);
		serials.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, serials);

		Ui.book(lines, WtrEditDocActivity.class, WtrBookedDocActivity.class);
		// All five A1000 units should sit in 13-A-02 in warehouse 13.
		assertEquals("13-A-02 5", Ui.query("SBO_SL", "select concat(b.BinCode, ' ', round(q.OnHandQty)) from OIBQ q join OBIN b on b.AbsEntry = q.BinAbs"
				+ " where q.ItemCode = 'A1000' and q.WhsCode = '13'"));
		assertEquals("13-A-01", Ui.query("SBO_SL", "select b.BinCode from OSBQ q join OBIN b on b.AbsEntry = q.BinAbs"
				+ " join OSRN n on n.AbsEntry = q.SnBMDAbs where n.DistNumber = 'SN-1302' and q.OnHandQty = 1"));
	}

	@Test
	public void transferRequestsPickedTogetherGiveTheirLinesAndBatchTargetBins() throws Exception
	{
		WtrBaseDocsActivity docs = open(Module.WTR, WtrBaseDocsActivity.class);
		// Waits for the request list to load before looking up request 7001 in it.
		Ui.waitFor(() -> Ui.shown(docs).size() > 0);
		List<WtqDoc> requests = Ui.shown(docs);
		((ListView) docs.findViewById(R.id.listView)).setItemChecked(requests.indexOf(Fn.find(requests, d -> d.docNum.equals("7001"))), true);
		docs.findViewById(R.id.topButton).performClick();
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);
		// Request 7001 gives two lines, which must be shown before scanning.
		Ui.waitFor(() -> Ui.shown(lines).size() == 2);
		// Read after the lines load and before booking, for the delta checks at the end.
		double open = number("SBO_SL", BATCH_LINE_OPEN), inBin = number("SBO_SL", BATCH_IN_TARGET_BIN);

		lines.handleRawTextBarcode("4000000000024");
		WtrQuantityInputActivity input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		input.handleRawTextBarcode("B-001");
		// Two units of batch B-001 are taken; the batch's target bin is then set on the batches
		// screen.
		Ui.enterQuantity(lines, input, "2");
		Ui.click(lines, (Line<?> l) -> l.item.code.equals("B2000"));
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_batches));
		WtrBatchesActivity batches = Ui.nextForResult(lines, WtrBatchesActivity.class);
		Ui.click(batches, (Batch batch) -> batch.batchNumber.equals("B-001"));
		// The chosen batch's option opens its target bins screen, where 02-A-02 is scanned.
		Ui.option(batches.getString(R.string.line_batches_dialog_opt_locations_to));
		WtrLocationsActivity bins = Ui.nextForResult(batches, WtrLocationsActivity.class);
		bins.handleRawTextBarcode("02-A-02");
		bins.findViewById(R.id.bottomButton).performClick();
		Ui.back(batches, bins);
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, batches);

		Ui.book(lines, WtrEditDocActivity.class, WtrBookedDocActivity.class);
		// With two units transferred, the request's batch line drops by 2 and the batch in bin
		// entry 2 rises by 2.
		assertEquals(open - 2, number("SBO_SL", BATCH_LINE_OPEN), 0);
		assertEquals(inBin + 2, number("SBO_SL", BATCH_IN_TARGET_BIN), 0);
	}

	/** Scans the serial on the quantity screen and waits until it is added. */
	private static void serial(WtrQuantityInputActivity input, String serial)
	{
		input.handleRawTextBarcode(serial);
		ViewGroup added = input.findViewById(R.id.addedSerialsListLayout);
		// The wait expects exactly one added serial, so it fits only the first serial scanned on a
		// screen.
		Ui.waitFor(() -> added.getChildCount() == 1);
	}

	@Test
	public void seededTransferRequestIsTransferredInPart() throws Exception
	{
		WtrBaseDocsActivity docs = open(Module.WTR, WtrBaseDocsActivity.class);
		// Tapping request 7001 opens its lines directly, without checking it first.
		Ui.click(docs, (WtqDoc doc) -> doc.docNum.equals("7001"));
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);
		Ui.waitFor(() -> Ui.shown(lines).size() == 2);
		double open = number("SBO_SL", REQUEST_LINE_OPEN), inBin = number("SBO_SL", IN_TARGET_BIN);

		lines.handleRawTextBarcode("4000000000017");
		WtrQuantityInputActivity input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		Ui.type(input, R.id.quantityEditText, "4");
		// Types target bin 02-A-02 instead of scanning it; the read-back shows the line going from
		// warehouse 01 to 02.
		Ui.type(input, R.id.destLocationCodeEditText, "02-A-02");
		input.findViewById(R.id.finishButton).performClick();
		Ui.back(lines, input);

		WtrBookedDocActivity booked = Ui.book(lines, WtrEditDocActivity.class, WtrBookedDocActivity.class);
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OWTR");
		assertEquals(booked.getString(R.string.wtr_text_doc_num, docNum), booked.getTitle().toString());
		// "1/0" is BaseEntry 1 and BaseLine 0, so the transfer of 4 reduces REQUEST_LINE_OPEN by 4
		// and leaves the request partly open.
		assertEquals("A1000 01>02 4 1/0", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', l.FromWhsCod, '>', l.WhsCode, ' ', round(l.Quantity), ' ', l.BaseEntry, '/', l.BaseLine)"
				+ " from WTR1 l join OWTR d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals(open - 4, number("SBO_SL", REQUEST_LINE_OPEN), 0);
		assertEquals(inBin + 4, number("SBO_SL", IN_TARGET_BIN), 0);
	}

	@Test
	public void scannedBinThatDoesNotExistShowsNotFound() throws Exception
	{
		WtrBaseDocsActivity docs = open(Module.WTR, WtrBaseDocsActivity.class);
		docs.findViewById(R.id.topButton).performClick();
		WtrLinesActivity<?> lines = Ui.next(docs, WtrLinesActivity.class);
		lines.handleRawTextBarcode("4000000000024");
		WtrQuantityInputActivity input = Ui.next(lines, WtrQuantityInputActivity.class);
		Ui.loaded();
		input.handleRawTextBarcode("02-A-01");
		select(input, R.id.toWarehouseSpinner, "13");

		input.findViewById(R.id.destLocationButton).performClick();
		LocationsActivity bins = Ui.nextForResult(input, LocationsActivity.class);
		Ui.loaded();
		// 13-Z-99 is scanned on the target bins screen as a bin code that the not-found message
		// shows does not exist.
		bins.handleRawTextBarcode("13-Z-99");
		assertTrue(Ui.dialogText().contains(bins.getString(R.string.error_not_found_location)));
		// The bins screen stays open after the message, so another bin can be scanned.
		assertTrue(!bins.isFinishing());
	}

	@Test
	public void transferRequestOfTwoLinesIsBookedAndReadBack() throws Exception
	{
		requestTwoLines(open(Module.WTQ, WtqLinesActivity.class), "SBO_SL");
	}

	@Test
	public void transferRequestIsBookedForTheIntegrationFrameworkCompany() throws Exception
	{
		IfCompany.login();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.WTQ);
		// The same two-line request is made and read back on the IF company's database.
		requestTwoLines(Ui.next(menu, WtqLinesActivity.class), "SBO_IF");
	}

	/** Requests A1000 and B2000 from 01 to 13, books the request and finds it in the company DB and on the screen. */
	private static void requestTwoLines(WtqLinesActivity lines, String db) throws Exception
	{
		// Three units of the first scanned item and two of the second, each from warehouse 01 to
		// 13.
		request(lines, "4000000000017", "3");
		request(lines, "4000000000024", "2");

		WtqBookedDocActivity booked = Ui.book(lines, WtqEditDocActivity.class, WtqBookedDocActivity.class);
		Object docNum = Ui.query(db, "select max(DocNum) from OWTQ");
		assertEquals(booked.getString(R.string.wtq_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[A1000 3.0, B2000 2.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		// Each request line reads as item, source '>' target warehouse, rounded open quantity and
		// line status; O with open quantity equal to the requested one shows nothing is
		// transferred yet.
		assertEquals("A1000 01>13 3 O,B2000 01>13 2 O", Ui.query(db, "select group_concat(l.ItemCode, ' ', l.FromWhsCod, '>', l.WhsCode, ' ', round(l.OpenQty), ' ', l.LineStatus"
				+ " order by l.LineNum) from WTQ1 l join OWTQ d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
	}

	/** Scans an item on the request's lines screen and asks for the quantity from 01 to 13. */
	private static void request(WtqLinesActivity lines, String barcode, String quantity)
	{
		lines.handleRawTextBarcode(barcode);
		WtqQuantityInputActivity input = Ui.next(lines, WtqQuantityInputActivity.class);
		Ui.loaded();
		// Both warehouses are set before the quantity, since enterQuantity finishes the screen.
		select(input, R.id.warehouseSpinner, "01");
		select(input, R.id.toWarehouseSpinner, "13");
		Ui.enterQuantity(lines, input, quantity);
	}

	/**
	 * Connects to the demo system, logs in to the SL company, taps the module tile and returns the
	 * first screen of the given class.
	 */
	private static <A extends Activity> A open(Module module, Class<A> first) throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == module);
		return Ui.next(menu, first);
	}

	/** Picks the warehouse with the code in the screen's spinner. */
	private static void select(Activity activity, int spinner, String warehouse)
	{
		Spinner<Warehouse> s = activity.findViewById(spinner);
		// Fn.find picks the warehouse whose code matches from the spinner's items and sets it as
		// selected.
		s.setSelectedItem(Fn.find(s.getItems(), w -> w.code.equals(warehouse)));
		Ui.waitFor(() -> true);
	}

	private static double number(String db, String sql) throws Exception
	{
		// Casts the query result to Number, so a null or non-numeric result throws instead of
		// returning a value.
		return ((Number) Ui.query(db, sql)).doubleValue();
	}
}
