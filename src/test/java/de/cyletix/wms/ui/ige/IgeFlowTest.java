/*
 * Drives the goods issue screens from start to end under Robolectric, then checks the demo
 * database of company SL with SQL through Ui.query. Both tests start at openIge, which logs in and
 * taps the IGE tile. Each adds lines through scanned, which hands a barcode to the lines screen
 * and then fills in the quantity screen it opens. The first test adds one line by scan and one
 * from the item list with a batch, rejects an unknown barcode, then books and reads back the
 * title, the lines and the batch; the second books a date typed month first.
 */
package de.cyletix.wms.ui.ige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.util.Fn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A goods issue on the SQL + Service Layer company of the demo system, through the app's screens:
 * items are scanned or picked by code, a batch is chosen, and the document is booked.
 */
@RunWith(RobolectricTestRunner.class)
public class IgeFlowTest
{
	@Test
	public void scannedLinesAreBookedAndReadBack() throws Exception
	{
		IgeLinesActivity lines = openIge();

		// This barcode belongs to item A1000, as the booked line "A1000 3.0" shows further down.
		scanned(lines, "4000000000017", "3");

		// The top button opens the item list for a result, and the filter narrows the list before
		// the row of B2000 is clicked. Going back hands the choice to the lines screen, which then
		// opens the quantity input.
		lines.findViewById(R.id.topButton).performClick();
		ItemsActivity items = Ui.nextForResult(lines, ItemsActivity.class);
		Ui.type(items, R.id.filterEditText, "B2000");
		Ui.click(items, (Item item) -> item.code.equals("B2000"));
		Ui.back(lines, items);
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		// B2000 takes a batch, so B-001 is picked before the quantity is entered; the field check
		// shows that the pick reached the form.
		Ui.pickBatch(input, "B-001");
		assertEquals("B-001", Ui.text(input, R.id.batchNumberEditText));
		Ui.enterQuantity(lines, input, "2");

		// An unknown barcode must raise the not-found dialog. The dialog is dismissed so that the
		// booking step does not meet it as the latest dialog.
		lines.handleRawTextBarcode("4000000009999");
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.error_not_found_barcode)));
		ShadowDialog.getLatestDialog().dismiss();

		IgeBookedDocActivity booked = Ui.book(lines, IgeEditDocActivity.class, IgeBookedDocActivity.class);

		// The highest DocNum in OIGE is taken as the document just booked, and the title, the
		// lines and the batch are all matched against it.
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OIGE");
		assertEquals(booked.getString(R.string.lines_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[A1000 3.0, B2000 2.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		assertEquals("A1000 3,B2000 2", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity) order by l.LineNum)"
				+ " from IGE1 l join OIGE d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals("B-001", Ui.query("SBO_SL", "select b.DistNumber from OITL t join ITL1 i on i.LogEntry = t.LogEntry"
				+ " join OBTN b on b.AbsEntry = i.MdAbsEntry join OIGE d on d.DocEntry = t.DocEntry"
				+ " where t.DocType = 60 and d.DocNum = ?", docNum));
	}

	@Test
	public void monthFirstDocumentDateIsBookedAsShown() throws Exception
	{
		IgeLinesActivity lines = openIge();
		// Set before the document editor opens, so the typed date is read month first.
		Options.opts.dateformat = "dateIN";
		scanned(lines, "4000000000017", "1");
		lines.findViewById(R.id.bottomButton).performClick();
		IgeEditDocActivity edit = Ui.next(lines, IgeEditDocActivity.class);
		Ui.loaded();
		// 5 November 2026, month first as the option shows dates.
		Ui.type(edit, R.id.dateEditText, "11-05-2026");
		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		// A day-first reading would have stored 2026-05-11. The date is formatted year-month-day
		// so that the text compares directly.
		assertEquals("2026-11-05", Ui.query("SBO_SL", "select date_format(DocDate, '%Y-%m-%d') from OIGE where DocNum = (select max(DocNum) from OIGE)"));
	}

	/** Scans the barcode, as the scanner hands a plain code to the resumed screen, and enters the quantity of its item. */
	private static void scanned(IgeLinesActivity lines, String barcode, String quantity)
	{
		lines.handleRawTextBarcode(barcode);
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, quantity);
	}

	private static IgeLinesActivity openIge() throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.IGE);
		return Ui.next(menu, IgeLinesActivity.class);
	}
}
