/*
 * Runs production-control tasks through the app's screens under Robolectric and checks each
 * booking against the PPC and DIAMOND companies' tables with Ui.query. Most tests reach a screen
 * through a chain of helpers. openStep calls openTask, which calls openOverview to log in, set the
 * department when it differs and open the PPC tile; openTask then picks a task by document number
 * and opens its execution screen, and openStep taps a step button and returns the step's screen.
 * openOverview reads the shared static Options.opts.ppcDepartment to decide whether the options
 * screen must be visited first. position waits for a matching list row and returns its index.
 */
package de.cyletix.wms.ui.ppc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import de.cyletix.wms.R;
import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.ppc.ExecutionStatus;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.LoginActivity;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.base.OptionsActivity;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.ppc.steps.PpcCompletedQtyActivity;
import de.cyletix.wms.ui.ppc.steps.PpcFillParamsActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgeActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgeBatchesActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgnActivity;
import de.cyletix.wms.ui.ppc.steps.PpcIgnQuantityInputActivity;
import de.cyletix.wms.ui.ppc.steps.PpcMatsWtrActivity;
import de.cyletix.wms.ui.ppc.steps.PpcProdWtrActivity;
import de.cyletix.wms.ui.ppc.steps.PpcSimpleIgnActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.wtr.WtrQuantityInputActivity;
import de.cyletix.wms.util.Fn;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Production control on the demo system's PPC company (profile PPC, SQL + Service Layer), through
 * the app's screens: the department is chosen in the options that the main menu forces, tasks are
 * listed, started, run through their steps, stopped and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class PpcFlowTest
{
	@Test
	public void startedTaskRunsItsStepsAndIsStoppedAndClosed() throws Exception
	{
		PpcOverviewActivity overview = openOverview("PPC", "Assembly");
		// Order 8001 is matched together with resource RES-01, so exactly that task of the order
		// is opened.
		Ui.click(overview, (PpcTask task) -> task.docNum.equals("8001") && task.resource.code.equals("RES-01"));
		PpcExecutionActivity execution = Ui.nextForResult(overview, PpcExecutionActivity.class);
		Ui.loaded();
		// button1 is the work toggle; before the task runs it reads "Start".
		ToggleButton work = execution.findViewById(R.id.button1);
		assertEquals("Start", work.getText().toString());
		// Starting opens the start steps one after another, each as a screen that reports back to
		// the execution screen.
		work.performClick();

		// Start: a component issued with a batch, then the machine parameters.
		PpcIgeActivity issue = Ui.nextForResult(execution, PpcIgeActivity.class);
		Ui.click(issue, (IgeLine line) -> line.item.code.equals("B2000"));
		// Tapping the B2000 line opens an options dialog; the batches option is picked by its
		// label string.
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		Ui.click(options, (String option) -> option.equals(issue.getString(R.string.add_lines_dialog_opt_line_batches)));
		PpcIgeBatchesActivity batches = Ui.nextForResult(issue, PpcIgeBatchesActivity.class);
		batches.findViewById(R.id.batchNumberButton).performClick();
		BatchesActivity stock = Ui.nextForResult(batches, BatchesActivity.class);
		Ui.click(stock, (BatchStock batch) -> batch.batch.batchNumber.equals("B-001"));
		// Ui.back returns the chosen batch B-001 from the stock list to the batches screen.
		Ui.back(batches, stock);
		Ui.type(batches, R.id.quantityEditText, "2");
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(issue, batches);
		// Booking with components still open first shows the warning; the first OK accepts it, and
		// the second OK closes the transfer-done dialog.
		issue.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains("Not all components have been issued"));
		Ui.ok();
		assertTrue(Ui.dialogText().contains(issue.getString(R.string.alert_transfer_done)));
		Ui.ok();
		Ui.back(execution, issue);
		PpcFillParamsActivity params = Ui.nextForResult(execution, PpcFillParamsActivity.class);
		Ui.loaded();
		// The fields are added after loading, so the test waits for all four child views before
		// typing.
		Ui.waitFor(() -> ((ViewGroup) params.findViewById(R.id.paramsLayout)).getChildCount() == 4);
		((EditText) ((ViewGroup) params.findViewById(R.id.paramsLayout)).getChildAt(1)).setText("85");
		// Called directly with a null view, which is what the layout's onClick would pass the
		// button to.
		params.onClickContinueButton(null); // the Continue button's onClick
		Ui.back(execution, params);
		Ui.loaded();
		// After the last start step the work toggle is checked, so the task is running.
		assertTrue(work.isChecked());

		// Stop: the completed quantity, then the product received.
		work.performClick();
		PpcCompletedQtyActivity completed = Ui.nextForResult(execution, PpcCompletedQtyActivity.class);
		Ui.loaded();
		Ui.type(completed, R.id.completedQtyEditText, "4");
		completed.findViewById(R.id.continueButton).performClick();
		Ui.back(execution, completed);
		PpcSimpleIgnActivity receipt = Ui.nextForResult(execution, PpcSimpleIgnActivity.class);
		Ui.loaded();
		Ui.type(receipt, R.id.quantityEditText, "4");
		receipt.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(receipt.getString(R.string.alert_transfer_done)));
		Ui.ok();
		Ui.back(execution, receipt);
		Ui.loaded();

		// One status row is written per change, ordered by Code as a number: None to Started on
		// start, then Started back to None on stop.
		assertEquals("None,Started;Started,None", Ui.query("SBO_PPC", "select group_concat(U_PrevStatus, ',', U_Status order by cast(Code as int) separator ';')"
				+ " from `@PPC_WORSTATUS` where U_WORDocEntry = 1"));
		// The issue's batch is found through the inventory transaction log joined to the batch
		// table: 2 of B2000 from batch B-001.
		assertEquals("B2000 2 B-001", Ui.query("SBO_PPC", "select concat(l.ItemCode, ' ', round(l.Quantity), ' ', b.DistNumber) from IGE1 l"
				+ " join OITL t on t.DocEntry = l.DocEntry and t.DocType = 60 join ITL1 i on i.LogEntry = t.LogEntry"
				+ " join OBTN b on b.AbsEntry = i.MdAbsEntry where l.BaseType = 202 and l.BaseEntry = 1"));
		// Only the second child was typed, and it ends up as TEMP 85; SPEED keeps "slow" without
		// input.
		assertEquals("TEMP 85,SPEED slow", Ui.query("SBO_PPC", "select group_concat(U_ParamId, ' ', U_ParamValue order by cast(Code as int))"
				+ " from `@PPC_PARAM_INPUTS` where U_WORDocEntry = 1"));
		// The completed quantity typed on stop is stored on the order's stage.
		assertEquals("4", Ui.query("SBO_PPC", "select round(U_PPC_CompletedQty) from WOR4 where DocEntry = 1 and StageId = 1").toString());
		assertEquals("A1000 4", Ui.query("SBO_PPC", "select concat(ItemCode, ' ', round(Quantity)) from IGN1 where BaseType = 202 and BaseEntry = 1"));

		// A fault, ended with its reason.
		ToggleButton fault = execution.findViewById(R.id.button2);
		// button2 toggles a fault: the first click begins it and shows the reason spinner, the
		// second ends it.
		fault.performClick();
		Ui.loaded();
		Spinner<String> reasons = execution.findViewById(R.id.faultReasonSpinner);
		Ui.waitFor(() -> reasons.isShown());
		reasons.setSelectedItem("Machine jammed");
		fault.performClick();
		Ui.loaded();
		// Code > 2 skips the start and stop rows above; coalesce makes the fault's opening row end
		// with an empty comment, while its closing row carries the chosen reason.
		assertEquals("None,Fault,;Fault,None,Machine jammed", Ui.query("SBO_PPC", "select group_concat(U_PrevStatus, ',', U_Status, ',', coalesce(U_Comment, '')"
				+ " order by cast(Code as int) separator ';') from `@PPC_WORSTATUS` where U_WORDocEntry = 1 and cast(Code as int) > 2"));

		// Closed from the overview, which reads the last status back.
		PpcOverviewActivity again = Robolectric.buildActivity(PpcOverviewActivity.class).setup().get();
		// position only returns once a row with status None and the fault's reason as last comment
		// is shown.
		int row = position(again, (PpcTask task) -> task.docNum.equals("8001") && task.resource.code.equals("RES-01")
				&& task.executionStatus == ExecutionStatus.None && "Machine jammed".equals(task.lastStatusUpdate.comment));
		((ListView) again.findViewById(R.id.listView)).setItemChecked(row, true);
		// The close action is fired directly with no action mode and a menu item carrying the
		// close id; Ui.ok then confirms the close.
		again.onActionItemClicked(null, new RoboMenuItem(R.id.action_close));
		Ui.ok();
		assertTrue(Ui.dialogText().contains(again.getString(R.string.alert_transfer_done)));
		// Closing marks the order's stage as closed with "Y".
		assertEquals("Y", Ui.query("SBO_PPC", "select U_PPC_Closed from WOR4 where DocEntry = 1 and StageId = 1"));
	}

	@Test
	public void twoTasksAreStartedTogetherAndReadBack() throws Exception
	{
		PpcOverviewActivity overview = openOverview("PPC", "Assembly");
		ListView list = overview.findViewById(R.id.listView);
		// Both orders are checked in the list, and one Start press starts them together.
		list.setItemChecked(position(overview, (PpcTask task) -> task.docNum.equals("8002")), true);
		list.setItemChecked(position(overview, (PpcTask task) -> task.docNum.equals("8003")), true);
		overview.findViewById(R.id.startButton).performClick();
		assertTrue(Ui.dialogText().contains(overview.getString(R.string.alert_transfer_done)));

		// Each of orders 2 and 3 gets exactly one None to Started row.
		assertEquals("2:None,Started;3:None,Started", Ui.query("SBO_PPC", "select group_concat(U_WORDocEntry, ':', U_PrevStatus, ',', U_Status order by U_WORDocEntry separator ';')"
				+ " from `@PPC_WORSTATUS` where U_WORDocEntry in (2, 3)"));
		PpcOverviewActivity again = Robolectric.buildActivity(PpcOverviewActivity.class).setup().get();
		// These position calls are the checks: each returns only when that order's row shows
		// Started.
		position(again, (PpcTask task) -> task.docNum.equals("8002") && task.executionStatus == ExecutionStatus.Started);
		position(again, (PpcTask task) -> task.docNum.equals("8003") && task.executionStatus == ExecutionStatus.Started);
	}

	@Test
	public void taskThatTheFilterFindsIsCheckedWhileItHidesAFaultTask() throws Exception
	{
		PpcOverviewActivity overview = openOverview("PPC", "Assembly");
		// Waits until the overview shows at least one row.
		position(overview, (PpcTask task) -> true);
		PpcTask first = Ui.<PpcTask>shown(overview).get(0);
		// A second task with a different document number gives the filter text.
		PpcTask other = Fn.find(Ui.shown(overview), (PpcTask task) -> !task.docNum.equals(first.docNum));
		// The inserted Fault row is bound to the first task's document id, resource and stage, so
		// only that task's status changes.
		Ui.update("SBO_PPC", "insert into `@PPC_WORSTATUS` (Code, Name, U_Timestamp, U_PrevStatus, U_Status, U_WORDocEntry, U_Resource, U_ResourceGroup, U_RouteStage, U_UserInfo)"
				+ " values ('999999999', '999999999', '240615120000', 'None', 'Fault', ?, ?, 'Assembly', ?, 'worker')", first.docId, first.resource.code, first.stage.code);

		// The highest code is the task's latest status.
		PpcOverviewActivity again = Robolectric.buildActivity(PpcOverviewActivity.class).setup().get();
		// The new overview must show the first task as Fault.
		position(again, (PpcTask task) -> task.docId == first.docId && task.executionStatus == ExecutionStatus.Fault);
		Ui.type(again, R.id.filterEditText, other.docNum);
		ListView list = again.findViewById(R.id.listView);
		// The filter applies half a second after its last change.
		Ui.waitWhileTimePasses(() -> !Fn.exists(Ui.shown(again), (PpcTask task) -> task.docId == first.docId));
		// Once the fault task is hidden, the first visible row belongs to the filtered task and
		// can be checked.
		list.setItemChecked(0, true);
		assertTrue(list.isItemChecked(0));
	}

	@Test
	public void faultEndsOnlyWithAReason() throws Exception
	{
		PpcExecutionActivity execution = openTask("PPC", "Assembly", "8004");
		ToggleButton fault = execution.findViewById(R.id.button2);
		// The first click begins the fault; the second, with no reason selected, must not end it.
		fault.performClick();
		Ui.loaded();
		fault.performClick();
		Ui.loaded();
		// The toast asks for a reason, the toggle stays checked, and the order has only its single
		// Fault row.
		assertEquals(execution.getString(R.string.ppc_exec_toast_select_reason), ShadowToast.getTextOfLatestToast());
		assertTrue(fault.isChecked());
		assertEquals("Fault", Ui.query("SBO_PPC", "select group_concat(U_Status) from `@PPC_WORSTATUS` where U_WORDocEntry = 4"));
	}

	@Test
	public void materialsTransferListsTheComponentsLessTheirBookedTransfers() throws Exception
	{
		// button3 on order 8005 opens the materials transfer step.
		PpcMatsWtrActivity transfer = openStep("PPC", "Assembly", "8005", R.id.button3, PpcMatsWtrActivity.class);
		Ui.loaded();
		// 10 planned, of which the seeded transfer has moved 4.
		assertEquals("[B2000 6.0]", Fn.map(Ui.shown(transfer), (WtrLine l) -> l.item.code + " " + l.openQuantity).toString());
		// Before this order's first receipt, its component goes in the batch in which 8006 received it.
		Ui.click(transfer, (WtrLine l) -> true);
		confirmQuantity("3");
		transfer.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(transfer.getString(R.string.alert_transfer_done)));
		// The query's parameter 5 is the production order id stored on the transfer header.
		assertEquals("B2000 01>19 3 P-8006", Ui.query("SBO_PPC", TRANSFERRED_BATCH, 5));
	}

	/** The item, warehouses, quantity and batch of the production order's booked batch transfers. */
	private static final String TRANSFERRED_BATCH = "select concat(l.ItemCode, ' ', l.FromWhsCod, '>', l.WhsCode, ' ', round(l.Quantity), ' ', b.DistNumber)"
			+ " from WTR1 l join OWTR d on d.DocEntry = l.DocEntry join OITL t on t.DocType = 67 and t.DocEntry = l.DocEntry and t.DocLine = l.LineNum"
			+ " and t.LocCode = l.WhsCode join ITL1 i on i.LogEntry = t.LogEntry join OBTN b on b.AbsEntry = i.MdAbsEntry where d.U_PPC_WORDocId = ?";

	@Test
	public void productTransferShowsTheReceivedQuantityAndMovesItsBatch() throws Exception
	{
		// button4 on order 8006 opens the product transfer.
		PpcProdWtrActivity transfer = openStep("PPC", "Assembly", "8006", R.id.button4, PpcProdWtrActivity.class);
		Ui.waitFor(() -> !Ui.shown(transfer).isEmpty());
		assertEquals("[B2000 4.0]", Fn.map(Ui.shown(transfer), (WtrLine l) -> l.item.code + " " + l.openQuantity).toString());
		Ui.click(transfer, (WtrLine l) -> true);
		// The add-quantity option opens the transfer's quantity screen, where the batch is scanned
		// before the quantity is entered.
		Ui.option(transfer.getString(R.string.add_lines_dialog_opt_line_add_qty));
		WtrQuantityInputActivity input = Ui.next(transfer, WtrQuantityInputActivity.class);
		Ui.loaded();
		input.handleRawTextBarcode("P-8006");
		Ui.enterQuantity(transfer, input, "4");
		transfer.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(transfer.getString(R.string.alert_transfer_done)));
		assertEquals("B2000 01>19 4 P-8006", Ui.query("SBO_PPC", TRANSFERRED_BATCH, 6));
	}

	@Test
	public void wireTransferMovesTheOrdersWireBatchWithItsOpenQuantity() throws Exception
	{
		// On DIAMOND, button2 of order 8019 opens the wire transfer.
		PpcProdWtrActivity transfer = openStep("DIAMOND", "Seilfertigung", "8019", R.id.button2, PpcProdWtrActivity.class);
		listed(transfer);
		Ui.click(transfer, (WtrLine l) -> true);
		// Although 5 is typed, the line's batch 11 is assigned 30.0, and 30 is what gets booked.
		confirmQuantity("5");
		assertEquals("11 30.0", Fn.map(Ui.<WtrLine>shown(transfer).get(0).batches, b -> b.batchNumber + " " + b.getAssignedQuantity()).get(0));
		transfer.findViewById(R.id.bottomButton).performClick();
		// This booking closes the screen, so the test waits for it to finish rather than for a
		// dialog.
		Ui.waitFor(transfer::isFinishing);
		assertEquals("W100 01>19 30 11", Ui.query("SBO_PPC", TRANSFERRED_BATCH, 25));
		// The batch record's Notes are checked as well.
		assertEquals("autogenerated/wire", Ui.query("SBO_PPC", "select Notes from OBTN where AbsEntry = 5205"));

		// A second screen built from the same intent offers the line again, but confirming a
		// quantity now ends in the no-batches error.
		PpcProdWtrActivity again = Robolectric.buildActivity(PpcProdWtrActivity.class, transfer.getIntent()).setup().get();
		listed(again);
		Ui.click(again, (WtrLine l) -> true);
		confirmQuantity("5");
		assertTrue(Ui.dialogText().contains(again.getString(R.string.ppc_prod_wtr_error_no_batches)));
	}

	@Test
	public void productTransferWithASingleWarehouseEndsWithItsMessage() throws Exception
	{
		// Order 8007's button5 step must stop with the configuration message.
		openStep("PPC", "Assembly", "8007", R.id.button5, PpcProdWtrActivity.class);
		assertTrue(Ui.dialogText().contains("Bad step config parameter."));
	}

	@Test
	public void mixIssueShowsTheNextOrdersSegmentsAndItsReceiptNumbersTheNextMixBatch() throws Exception
	{
		PpcExecutionActivity execution = openTask("DIAMOND", "Mischen", "8010");
		ToggleButton work = execution.findViewById(R.id.button1);
		work.performClick();
		PpcIgeActivity issue = Ui.nextForResult(execution, PpcIgeActivity.class);
		Ui.loaded();
		// 8011 makes 10 segments of 1.2 of the mix each; this order mixes 14.4, enough for 12: 20 % more.
		assertEquals("10 20 12 12", Ui.text(issue, R.id.originalQtyTextView) + " " + Ui.text(issue, R.id.addedQtyEditText) + " "
				+ Ui.text(issue, R.id.totalQtyEditText) + " " + Ui.text(issue, R.id.bookingQtyEditText));
		// Back on the issue screen shows a dialog; Ui.ok confirms it before returning to the
		// execution screen.
		issue.onBackPressed();
		Ui.ok();
		Ui.back(execution, issue);
		Ui.loaded();

		// Stopping opens the receipt, which opens its quantity input at once.
		work.performClick();
		PpcIgnActivity receipt = Ui.nextForResult(execution, PpcIgnActivity.class);
		PpcIgnQuantityInputActivity input = Ui.nextForResult(receipt, PpcIgnQuantityInputActivity.class);
		// The batch field is filled after loading, so the test waits for the value instead of
		// reading it once.
		Ui.waitFor(() -> Ui.text(input, R.id.batchNumberEditText).equals("42"));
	}

	@Test
	public void wireBatchContinuesFromTheHighestNumberedWire() throws Exception
	{
		// Receiving 50 on order 8012 puts all 50 into one new wire batch.
		IgnLine wire = receive("Seilfertigung", "8012", "50");
		// Batches 7 and 12 were numbered before; as text, 7 would be the highest.
		assertEquals("13 50.0", wire.batches.get(0).batchNumber + " " + wire.batches.get(0).getAssignedQuantity());
	}

	@Test
	public void bladeSerialsContinueFromTheHighestNumberedBlade() throws Exception
	{
		// Two blades receive two serials in sequence, continuing from the highest existing number.
		IgnLine blades = receive("Löterei", "8013", "2");
		assertEquals("[11, 12]", Fn.map(blades.serials, s -> s.serialNumber).toString());
	}

	@Test
	public void mixIssuedOutsideMischenIsPresetWithTheBatchTheMixWasReceivedIn() throws Exception
	{
		// On DIAMOND's Kaltpresserei, button1 of order 8011 opens the component issue.
		PpcIgeActivity issue = openStep("DIAMOND", "Kaltpresserei", "8011", R.id.button1, PpcIgeActivity.class);
		Ui.loaded();
		Ui.click(issue, (IgeLine line) -> line.item.code.equals("M100"));
		Ui.option(issue.getString(R.string.add_lines_dialog_opt_line_batches));
		PpcIgeBatchesActivity batches = Ui.nextForResult(issue, PpcIgeBatchesActivity.class);
		assertEquals("41", Ui.text(batches, R.id.batchNumberEditText));
	}

	@Test
	public void pressTaskShowsThePrePressValueOfItsPressAndTool() throws Exception
	{
		PpcExecutionActivity execution = openTask("DIAMOND", "Kaltpresserei", "8014");
		// The press task's sixth attribute shows the pre-press value with its unit.
		assertEquals("180 bar", Ui.text(execution, R.id.attr6TextView));
	}

	/** Starts the DIAMOND department's task, whose start opens the receipt, taps its product line and enters the quantity. */
	private static IgnLine receive(String department, String docNum, String quantity)
	{
		// Always DIAMOND and button1, the start button; the department and order choose which
		// receipt opens.
		PpcIgnActivity receipt = openStep("DIAMOND", department, docNum, R.id.button1, PpcIgnActivity.class);
		Ui.loaded();
		// The predicate accepts any row, so the first line is tapped and the quantity dialog
		// opens.
		Ui.click(receipt, (IgnLine l) -> true);
		confirmQuantity(quantity);
		Ui.loaded();
		// The first shown line after booking carries the batches or serials the receipt assigned.
		return Ui.<IgnLine>shown(receipt).get(0);
	}

	/**
	 * Logs in to the company and opens the tile; without a department, the main menu first forces
	 * the options, where it is chosen (another department is chosen there through the menu), and
	 * the user logs in again. The options stay chosen for this class's later tests, as on a device.
	 */
	private static PpcOverviewActivity openOverview(String company, String department)
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login(company, "worker", "secret"), MainMenuActivity.class);
		// The literal goes first in equals, so a department that was never set, null, also leads
		// into the options.
		if (!department.equals(Options.opts.ppcDepartment)) {
			// With a department already set, the options are opened through the menu item.
			if (Options.opts.ppcDepartment != null)
				shadowOf(menu).clickMenuItem(R.id.option_options);
			chooseDepartment(menu, department);
			// Saving the options ends on the login screen, so the user logs in again before the
			// tile is clicked.
			menu = Ui.next(Ui.login(company, "worker", "secret"), MainMenuActivity.class);
		}
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PPC);
		return Ui.next(menu, PpcOverviewActivity.class);
	}

	private static void chooseDepartment(MainMenuActivity menu, String department)
	{
		OptionsActivity options = Ui.next(menu, OptionsActivity.class);
		Spinner<ResourceGroup> departments = options.findViewById(R.id.departmentSpinner);
		// The spinner's items load after the screen opens, so the test waits until the wanted
		// department is among them.
		Ui.waitFor(() -> departments.getItems() != null && Fn.exists(departments.getItems(), g -> g.name.equals(department)));
		departments.setSelectedItem(Fn.find(departments.getItems(), g -> g.name.equals(department)));
		options.findViewById(R.id.saveButton).performClick();
		// Saving leads to the login screen; waiting for it makes sure the save has gone through.
		Ui.next(options, LoginActivity.class);
	}

	/** Waits until the step's list shows its lines, after all of its reads. */
	private static void listed(Activity step)
	{
		// Both conditions are needed: rows can be shown while more reads are still running, and
		// the progress bar only disappears once they are done.
		Ui.waitFor(() -> step.findViewById(R.id.listItemsProgressBar).getVisibility() == View.GONE && !Ui.shown(step).isEmpty());
	}

	/** Enters the quantity in the shown quantity dialog and confirms it. */
	private static void confirmQuantity(String quantity)
	{
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.quantityEditText)).setText(quantity);
		// Ui.ok confirms the dialog with the quantity now in its field.
		Ui.ok();
	}

	/** Opens the department's task of the production order and taps the button whose step opens the screen. */
	private static <A extends Activity> A openStep(String company, String department, String docNum, int button, Class<A> type)
	{
		PpcExecutionActivity execution = openTask(company, department, docNum);
		// The button id picks the step; its screen opens for a result.
		execution.findViewById(button).performClick();
		return Ui.nextForResult(execution, type);
	}

	/** Opens the execution screen of the department's task of the production order. */
	private static PpcExecutionActivity openTask(String company, String department, String docNum)
	{
		PpcOverviewActivity overview = openOverview(company, department);
		// Only the document number is matched, so the first row of that order is opened.
		Ui.click(overview, (PpcTask task) -> task.docNum.equals(docNum));
		PpcExecutionActivity execution = Ui.nextForResult(overview, PpcExecutionActivity.class);
		// Waits for the execution screen to finish loading before the caller reads its buttons.
		Ui.loaded();
		return execution;
	}

	private static <T> int position(Activity activity, Predicate<T> row)
	{
		// Looks for the row in the activity's main list view.
		return position(activity.findViewById(R.id.listView), row);
	}

	/** Waits for a shown row that matches, and gives its position. */
	@SuppressWarnings("unchecked")
	private static <T> int position(AdapterView<?> list, Predicate<T> row)
	{
		// A one-element array, so the lambda passed to Ui.waitFor can store the index.
		int[] position = { -1 };
		Ui.waitFor(() -> {
			Adapter adapter = list.getAdapter();
			// The adapter is read again on every poll, and without a break the last matching row's
			// index is kept.
			for (int i = 0; i < adapter.getCount(); i++)
				if (row.test((T) adapter.getItem(i)))
					position[0] = i;
			// -1 means no row has matched yet, so the wait goes on.
			return position[0] != -1;
		});
		return position[0];
	}
}
