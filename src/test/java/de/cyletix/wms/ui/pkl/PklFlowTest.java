/*
 * Picks, saves and books pick lists through the picking screens, checking results both on screen
 * and in the database. openPkl logs in, taps the tile and builds the overview activity from the
 * intent the menu started. It returns the overview's ActivityController, so tests can pause and
 * resume the overview as they move to other screens and back. openList taps a list's row and waits
 * for its lines. Tapping a line opens a quantity dialog, the batches screen or the bins screen,
 * depending on the line, and the lines screen's bottom button writes the picks to the database.
 * Several tests first add their own documents with Ui.update.
 */
package de.cyletix.wms.ui.pkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.pkl.PklOverviewLine;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.dln.DlnBookedDocActivity;
import de.cyletix.wms.ui.dln.DlnEditDocActivity;
import de.cyletix.wms.ui.dln.DlnLinesActivity;
import de.cyletix.wms.ui.rdr.RdrLinesActivity;
import de.cyletix.wms.util.Fn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Picking on the SQL + Service Layer company of the demo system, through the app's screens: the
 * pick lists of stubs/erp-db/510_pkl.sql are picked, kept, saved and booked on to a delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class PklFlowTest
{
	@Test
	public void pickingMoreThanIsOpenIsRefused() throws Exception
	{
		ActivityController<PklOverviewActivity> overview = openPkl();
		PklLinesActivity lines = openList(overview, 512);
		Ui.click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		// For A1000 the tap opens a quantity dialog rather than a screen, so the dialog is taken
		// as the latest one shown.
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 4 entered exceeds what list 512 expects and is refused, so the picked quantity stays
		// 0.0.
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.error_input_over_qty_expected)));
		assertEquals("[A1000 0.0]", picked(lines));
	}

	@Test
	public void releasedListIsPickedKeptAndSaved() throws Exception
	{
		ActivityController<PklOverviewActivity> overview = openPkl();
		PklLinesActivity lines = openList(overview, 510);

		Ui.click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Ui.click(lines, (PklLine l) -> l.item.code.equals("B2000"));
		// The batch item B2000 opens the batches screen for a result instead of a dialog.
		PklBatchesActivity batches = Ui.nextForResult(lines, PklBatchesActivity.class);
		Ui.type(batches, R.id.batchNumberEditText, "B-001");
		Ui.type(batches, R.id.locationCodeEditText, "02-A-01");
		Ui.type(batches, R.id.quantityEditText, "3");
		// The top button adds the typed batch, bin and quantity. The bottom button is pressed only
		// once a batch shows 3 picked.
		batches.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Fn.exists(Ui.shown(batches), (Batch b) -> b.getPickedQuantity() == 3));
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, batches);
		assertEquals("[A1000 4.0, B2000 3.0]", picked(lines));

		// Left and reopened: the progress is read back from pkl/unsaved.
		Ui.waitFor(() -> !lines.isTransactionInProgress());
		lines.finish();
		// openList paused the overview, so it is resumed before its row is tapped again.
		overview.resume();
		PklLinesActivity reopened = openList(overview, 510);
		assertEquals("[A1000 4.0, B2000 3.0]", picked(reopened));
		// The picks are not yet in PKL1: both lines still hold 0 until the list is saved.
		assertEquals("0,0", Ui.query("SBO_SL", "select group_concat(round(PickQtty) order by PickEntry) from PKL1 where AbsEntry = 510"));

		reopened.findViewById(R.id.bottomButton).performClick();
		String done = Ui.dialogText();
		// With both lines picked, the complete message is expected.
		assertTrue(done, done.contains(reopened.getString(R.string.pkl_lines_alert_transfer_done_complete)));
		assertEquals("Y Y,Y", Ui.query("SBO_SL", "select concat(d.Status, ' ', group_concat(l.PickStatus)) from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 510"));
		assertEquals("4,3", Ui.query("SBO_SL", "select group_concat(round(PickQtty) order by PickEntry) from PKL1 where AbsEntry = 510"));
		assertEquals("B-001 02-A-01 3", Ui.query("SBO_SL", "select concat(b.DistNumber, ' ', n.BinCode, ' ', round(abs(l.Quantity)))"
				+ " from OITL t join ITL1 i on i.LogEntry = t.LogEntry join OBTN b on b.AbsEntry = i.MdAbsEntry"
				+ " join OBTL l on l.ITLEntry = t.LogEntry join OBIN n on n.AbsEntry = l.BinAbs"
				+ " where t.DocType = 156 and t.DocEntry = 510 and t.DocLine = 1"));
		// The test ends only after the saved list has been read again.
		reloaded(reopened);
	}

	@Test
	public void unreleasedOrderLineIsReleasedToANewList() throws Exception
	{
		ActivityController<PklOverviewActivity> controller = openPkl();
		PklOverviewActivity overview = controller.get();
		// Tab 0 holds order lines not yet on a pick list; the row of order 5130 opens that order's
		// lines.
		tab(overview, 0);
		Ui.click(overview, (PklOverviewLine l) -> !l.isPkl && l.getBaseLine().document.docNum.equals("5130"));
		RdrLinesActivity order = Ui.next(overview, RdrLinesActivity.class);
		// The order screen now covers the overview, so the controller pauses the overview.
		controller.pause();
		Ui.waitFor(() -> !Ui.shown(order).isEmpty());
		assertEquals("[0 5.0]", Fn.map(Ui.shown(order), (RdrLine l) -> l.lineId + " " + l.unreleasedQuantity).toString());

		// Released to a new pick list in the ERP itself: the app offers no release of its own.
		Ui.update("SBO_SL", "insert into OPKL (AbsEntry, Name, PickDate, Status) values (513, 'worker', '2024-06-14', 'R')");
		Ui.update("SBO_SL", "insert into PKL1 (AbsEntry, PickEntry, BaseObject, OrderEntry, OrderLine, RelQtty) values (513, 0, 17, 513, 0, 5)");
		order.finish();
		// Resuming reloads the overview; the wait ends when the order's row has left the
		// unreleased tab.
		controller.resume();
		Ui.loaded();
		Ui.waitFor(() -> !Fn.exists(Ui.shown(overview), (PklOverviewLine l) -> !l.isPkl && l.getBaseLine().document.docNum.equals("5130")));
		tab(overview, 1);
		PklLinesActivity lines = openList(controller, 513);
		assertEquals("[A1000 0.0]", picked(lines));
		// The new list's open quantity is the RelQtty of 5 inserted above.
		assertEquals(5.0, ((PklLine) Ui.shown(lines).get(0)).openQuantity, 0);
	}

	@Test
	public void partlyPickedBinLineKeepsItsOrderLine() throws Exception
	{
		// Pick list 514 releases line 1 of order 514 as its line 0, from the bins of warehouse 02.
		Ui.update("SBO_SL", "insert into ORDR (DocEntry, DocNum, DocDate, DocDueDate, CardCode, CardName) values (514, 5140, '2024-06-12', '2024-06-25', 'C20000', 'Corner Shop')");
		Ui.update("SBO_SL", "insert into RDR1 (DocEntry, LineNum, ItemCode, Dscription, Quantity, OpenQty, Price, WhsCode, UomCode, unitMsr) values (514, 1, 'A1000', 'Plain item', 3, 3, 9.9, '02', 'Manual', 'Stk')");
		Ui.update("SBO_SL", "insert into OPKL (AbsEntry, Name, PickDate, Status) values (514, 'worker', '2024-06-14', 'R')");
		Ui.update("SBO_SL", "insert into PKL1 (AbsEntry, PickEntry, BaseObject, OrderEntry, OrderLine, RelQtty) values (514, 0, 17, 514, 1, 3)");
		// openPkl runs after the inserts, so the overview loads list 514 with the rest.
		PklLinesActivity lines = openList(openPkl(), 514);
		Ui.click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		// This line opens the bins screen for a result instead of a dialog.
		PklLocationsActivity bins = Ui.nextForResult(lines, PklLocationsActivity.class);
		Ui.type(bins, R.id.locationCodeEditText, "02-A-01");
		Ui.type(bins, R.id.quantityEditText, "1");
		bins.findViewById(R.id.topButton).performClick();
		// Waits until the typed bin and quantity show as an entry before closing with the bottom
		// button.
		Ui.waitFor(() -> !Ui.shown(bins).isEmpty());
		bins.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, bins);
		assertEquals("[A1000 1.0]", picked(lines));

		Ui.waitFor(() -> !lines.isTransactionInProgress());
		lines.findViewById(R.id.bottomButton).performClick();
		// Only 1 of the 3 released is picked, so the message is the incomplete one.
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.pkl_lines_alert_transfer_done_incomplete)));
		assertEquals("1 1", Ui.query("SBO_SL", "select concat(OrderLine, ' ', round(PickQtty)) from PKL1 where AbsEntry = 514"));
	}

	@Test
	public void pickedListIsDeliveredAndReadBack() throws Exception
	{
		PklOverviewActivity overview = openPkl().get();
		tab(overview, 2);
		// In tab 2, the picked lists, list 511 is tapped and its delivery option chosen.
		Ui.click(overview, (PklOverviewLine l) -> l.isPkl && l.getPklLine().document.docId == 511);
		Ui.option(overview.getString(R.string.pkl_overview_dialog_opt_dln));
		DlnLinesActivity lines = Ui.next(overview, DlnLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		lines.findViewById(R.id.bottomButton).performClick();
		DlnEditDocActivity edit = Ui.next(lines, DlnEditDocActivity.class);
		Ui.loaded();
		edit.findViewById(R.id.commitButton).performClick();
		String done = Ui.dialogText();
		assertTrue(done, done.contains(edit.getString(R.string.alert_transfer_done)));
		// Confirms the done dialog, which leads to the booked delivery screen.
		Ui.ok();
		DlnBookedDocActivity booked = Ui.next(edit, DlnBookedDocActivity.class);

		// The highest DocNum is taken to be the delivery just booked.
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from ODLN");
		assertEquals(booked.getString(R.string.dln_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[A1000 2.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		// The delivery line must refer back to base entry 511 with the 2 units shown.
		assertEquals("A1000 2 511", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseEntry)"
				+ " from DLN1 l join ODLN d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		// After the delivery, both the list and its line carry status C.
		assertEquals("C C", Ui.query("SBO_SL", "select concat(d.Status, ' ', l.PickStatus) from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 511"));
	}

	@Test
	public void pickedQuantityIsSavedThroughTheIntegrationFramework() throws Exception
	{
		// Logs in to company IF, and the overview is built directly rather than from the main
		// menu.
		IfCompany.login();
		PklLinesActivity lines = openList(Robolectric.buildActivity(PklOverviewActivity.class).setup(), 510);
		Ui.click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> !lines.isTransactionInProgress());
		lines.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.pkl_lines_alert_transfer_done_incomplete)));
		// Company IF's list 510 is left with status P and picks of 4 and 0 after one line is
		// saved.
		assertEquals("P 4,0", Ui.query("SBO_IF", "select concat(d.Status, ' ', group_concat(round(l.PickQtty) order by l.PickEntry))"
				+ " from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 510"));
		reloaded(lines);
	}

	@Test
	public void unreleasedDocumentsOfEachTypeGetTheirRowAndAScanWhileTheNextTabLoadsIsLookedUp() throws Exception
	{
		PklOverviewActivity overview = openPkl().get();
		tab(overview, 0);
		// The wait needs rows but no pick list row, so the check below runs on base lines only.
		Ui.waitFor(() -> !Ui.shown(overview).isEmpty() && !Fn.exists(Ui.shown(overview), (PklOverviewLine l) -> l.isPkl));
		// Order 1, invoice 1 and production order 1 share their DocEntry.
		List<String> rows = Fn.map(Ui.shown(overview), (PklOverviewLine l) -> l.getBaseLine().document.docNum);
		// containsAll is used because other unreleased documents may be listed as well.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("1001", "2001", "8001")));

		TabLayout tabs = overview.findViewById(R.id.pklOverviewTabLayout);
		// Selected without the tab helper, so nothing waits for the load and the scan arrives
		// while the released tab loads.
		tabs.getTabAt(1).select();
		overview.handleRawTextBarcode("4000000000017");
		// The scanned barcode is looked up, and its item code A1000 is written into the filter.
		Ui.waitFor(() -> Ui.text(overview, R.id.filterEditText).equals("A1000"));
	}

	@Test
	public void pickedTransferListIsCheckedWhileTheFilterHidesTheDeliveryList() throws Exception
	{
		// Partly picked, both lists stand in the picked tab: the delivery list 1 above the transfer list 520.
		Ui.update("SBO_SL", "update PKL1 set PickQtty = 1, PickStatus = 'P' where AbsEntry = 1 and PickEntry = 0");
		Ui.update("SBO_SL", "insert into OPKL (AbsEntry, Name, PickDate, Status) values (520, 'worker', '2024-06-15', 'P')");
		Ui.update("SBO_SL", "insert into PKL1 (AbsEntry, PickEntry, BaseObject, OrderEntry, OrderLine, RelQtty, PickQtty, PickStatus)"
				+ " values (520, 0, 1250000001, 1, 0, 2, 1, 'P')");
		PklOverviewActivity overview = openPkl().get();
		tab(overview, 2);
		// List 520 must appear before the filter is typed.
		Ui.waitFor(() -> Fn.exists(Ui.shown(overview), (PklOverviewLine l) -> l.getPklLine().document.docId == 520));
		Ui.type(overview, R.id.filterEditText, "7001");
		ListView list = overview.findViewById(R.id.listView);
		// The filter applies half a second after its last change.
		Ui.waitWhileTimePasses(() -> list.getCount() == 1);
		list.setItemChecked(0, true);
		// The single row left, the transfer list, can be checked.
		assertTrue(list.isItemChecked(0));
	}

	@Test
	public void gsvtListsItsPickLists() throws Exception
	{
		// The same flow on company GSVT: list 510 opens and shows A1000.
		PklLinesActivity lines = openList(openPkl("GSVT"), 510);
		assertTrue(picked(lines).contains("A1000"));
	}

	private static ActivityController<PklOverviewActivity> openPkl() throws Exception
	{
		return openPkl("SL");
	}

	private static ActivityController<PklOverviewActivity> openPkl(String company) throws Exception
	{
		// The demo system and a login to the given company, then the tile whose module is PKL.
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login(company, "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PKL);
		Intent[] next = new Intent[1];
		// The overview's start is awaited and its intent captured; the one-element array lets the
		// lambda store the intent.
		Ui.waitFor(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
		// Building the activity from that intent hands its controller to the test, which then
		// drives its pause and resume.
		return Robolectric.buildActivity(PklOverviewActivity.class, next[0]).setup();
	}

	/** Taps the pick list's row in the overview's shown tab, leaving the overview, and waits for the list's lines. */
	private static PklLinesActivity openList(ActivityController<PklOverviewActivity> overview, int docId)
	{
		Ui.click(overview.get(), (PklOverviewLine l) -> l.isPkl && l.getPklLine().document.docId == docId);
		PklLinesActivity lines = Ui.next(overview.get(), PklLinesActivity.class);
		// The overview is left for the lines screen, so it is paused here.
		overview.pause();
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		return lines;
	}

	/** Waits until the saved list is read again from the ERP. */
	private static void reloaded(PklLinesActivity lines)
	{
		// The progress bar turning GONE marks the end of the reload.
		Ui.waitFor(() -> lines.findViewById(R.id.listItemsProgressBar).getVisibility() == View.GONE);
	}

	/** Selects the overview's tab: 0 unreleased, 1 released, 2 picked; each selection loads it. */
	private static void tab(PklOverviewActivity overview, int index)
	{
		TabLayout tabs = overview.findViewById(R.id.pklOverviewTabLayout);
		tabs.getTabAt(index).select();
		// Ui.loaded follows each selection so that callers work with the loaded tab.
		Ui.loaded();
	}

	private static String picked(PklLinesActivity lines)
	{
		// Each line prints as its item code and decimal quantity, such as "A1000 4.0".
		return Fn.map(Ui.shown(lines), (PklLine l) -> l.item.code + " " + l.getQuantity()).toString();
	}
}
