/*
 * Walks the CHEESE company's workflows end to end. Each test opens a screen with Robolectric and
 * acts as the user through the Ui helpers. It then checks what was booked by reading the
 * SBO_CHEESE database with Ui.query. A @Before step logs in to the company for every test. Several
 * tests open the same list screen a second time to show that what was stored is read back. The
 * reminder test changes one task row and restores it in a finally block, so the seed data stays as
 * other tests expect it.
 */
package de.cyletix.wms.ui.cheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.content.DialogInterface;
import android.widget.ListView;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.pkl.PklOverviewLine;
import de.cyletix.wms.ui.cheese.alloc.CheeseAllocBatchesActivity;
import de.cyletix.wms.ui.cheese.alloc.CheeseAllocDocsActivity;
import de.cyletix.wms.ui.cheese.alloc.CheeseAllocLinesActivity;
import de.cyletix.wms.ui.cheese.pack.PackagingBatchesActivity;
import de.cyletix.wms.ui.cheese.pack.PackagingBookingActivity;
import de.cyletix.wms.ui.cheese.pack.PackagingDaysActivity;
import de.cyletix.wms.ui.cheese.pack.PackagingItemsActivity;
import de.cyletix.wms.ui.pkl.PklOverviewActivity;
import de.cyletix.wms.util.NF;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cyletix.wms.R;

import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.cheese.rcp.RcpDocList;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.models.cheese.evts.Event;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.receivers.NotificationActionReceiver;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.cheese.evts.EvtsEventsActivity;
import de.cyletix.wms.ui.cheese.cnb.CnbDocActivity;
import de.cyletix.wms.ui.cheese.form.FormBookingActivity;
import de.cyletix.wms.ui.cheese.form.FormDaysActivity;
import de.cyletix.wms.ui.cheese.plan.PlanningDaysActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpEditDocActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpHistoryActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpLinesActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpMenuActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpQuantityInputActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpRecipesActivity;
import de.cyletix.wms.ui.cheese.plan.PlanningQuantitiesActivity;
import de.cyletix.wms.ui.mtpn.MtpnExecutionActivity;
import de.cyletix.wms.ui.mtpn.MtpnObjectTasksActivity;
import de.cyletix.wms.ui.mtpn.MtpnObjectsActivity;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;

import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The CHEESE profile's modules for company CHEESE, whose database is MSSQL through the HANA proxy
 * stand-in and which is written through the Integration Framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheeseFlowTest
{
	@Before
	public void login() throws Exception
	{
		// Runs before each test, so each screen starts with a logged-in CHEESE session.
		IfCompany.login("CHEESE");
	}

	@Test
	public void eventsListShowsTheSeededEvents()
	{
		EvtsEventsActivity events = Robolectric.buildActivity(EvtsEventsActivity.class).setup().get();
		// The events load asynchronously, so the list is read only once it is no longer empty. The
		// expected names are compared in the order shown.
		Ui.waitFor(() -> !Ui.shown(events).isEmpty());
		List<Event> shown = Ui.shown(events);
		assertEquals(List.of("Summer festival", "Cheese fair", "Dairy inspection"), Fn.map(shown, e -> e.name));
	}

	/** Scans the resource on the maintenance objects' screen and opens its open task of that name. */
	private static MtpnExecutionActivity openTask(String resource, String task)
	{
		// Ui.loaded waits for the objects screen to load before the resource code is fed in as a
		// scanned barcode.
		MtpnObjectsActivity objects = Robolectric.buildActivity(MtpnObjectsActivity.class).setup().get();
		Ui.loaded();
		objects.handleRawTextBarcode(resource);
		MtpnObjectTasksActivity tasks = Ui.next(objects, MtpnObjectTasksActivity.class);
		// The task list also holds Execution entries; those are skipped, so only an open task of
		// the given name is clicked.
		Ui.click(tasks, (Task t) -> !(t instanceof Execution) && t.name.equals(task));
		MtpnExecutionActivity execution = Ui.next(tasks, MtpnExecutionActivity.class);
		// The execution screen is ready once its commit button is enabled.
		Ui.waitFor(() -> execution.findViewById(R.id.commitButton).isEnabled());
		return execution;
	}

	@Test
	public void dueMaintenanceTaskOfScannedResourceIsExecutedAndStored() throws Exception
	{
		MtpnExecutionActivity execution = openTask("RES-02", "Scale check");
		LinearLayout lines = execution.findViewById(R.id.linesLayout);
		((EditText) lines.getChildAt(0).findViewById(R.id.valueEditText)).setText("1001");
		((EditText) lines.getChildAt(1).findViewById(R.id.valueEditText)).setText("5002");
		execution.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(execution.getString(R.string.alert_transfer_done)));
		assertEquals("T2 worker 1001,5002", Ui.query("SBO_CHEESE", "select concat(e.U_TaskCode, ' ', e.U_Emp, ' ', group_concat(l.U_Value order by l.LineId))"
				+ " from `@CMP_MTPN_EXEC` e join `@CMP_MTPN_EXEC1` l on l.DocEntry = e.DocEntry where e.DocEntry = (select max(DocEntry) from `@CMP_MTPN_EXEC`)"));
	}

	@Test
	public void maintenanceSelectionLeftOpenGetsTheInputsMessage()
	{
		MtpnExecutionActivity execution = openTask("RES-02", "Blade condition");
		// Nothing is entered for this task, so committing is refused with the inputs error.
		execution.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(execution.getString(R.string.error_inputs)));
	}

	@Test
	public void plannedQuantityOfADayIsStoredAndReadBack() throws Exception
	{
		PlanningDaysActivity days = Robolectric.buildActivity(PlanningDaysActivity.class).setup().get();
		// The sixth listed day is picked. Its planned quantity is stored under that day's date,
		// with U_PackOnly set to 'N'.
		Day day = Ui.<Day>shown(days).get(5);
		Ui.click(days, (Day d) -> d == day);
		PlanningQuantitiesActivity plan = Ui.next(days, PlanningQuantitiesActivity.class);
		Ui.loaded();
		plannedQuantity(plan, "K1010").setText("15");
		plan.findViewById(R.id.saveButton).performClick();
		Ui.waitFor(plan::isFinishing);
		// The day's date is passed as a java.sql.Date so that it compares with the date column.
		assertEquals(15, ((Number) Ui.query("SBO_CHEESE", "select U_Quantity from `@CMP_PLAN` where U_ItemCode = 'K1010' and U_Date = ? and U_PackOnly = 'N'",
				new java.sql.Date(day.date.getTime()))).intValue());

		PlanningDaysActivity daysAgain = Robolectric.buildActivity(PlanningDaysActivity.class).setup().get();
		// The second days screen lists new Day objects, so the day is matched with equals rather
		// than by identity.
		Ui.click(daysAgain, (Day d) -> d.equals(day));
		PlanningQuantitiesActivity again = Ui.next(daysAgain, PlanningQuantitiesActivity.class);
		Ui.loaded();
		assertEquals("15", plannedQuantity(again, "K1010").getText().toString());
	}

	private static EditText plannedQuantity(PlanningQuantitiesActivity plan, String itemCode)
	{
		// Rows are matched by the Item set as their tag; rows with another tag are skipped. An
		// item without a row fails the test with an AssertionError.
		ViewGroup table = plan.findViewById(R.id.tableLayout);
		for (int i = 0; i < table.getChildCount(); i++)
		{
			View row = table.getChildAt(i);
			if (row.getTag() instanceof Item && ((Item) row.getTag()).code.equals(itemCode))
				return row.findViewById(R.id.plannedDayQtyEditText);
		}
		throw new AssertionError("No row of " + itemCode);
	}

	/** Opens the forming of a day that the days' screen lists, and returns its rows. */
	private static ViewGroup formingRows()
	{
		FormDaysActivity days = Robolectric.buildActivity(FormDaysActivity.class).setup().get();
		// The predicate accepts any day, so the click goes to whichever listed day Ui.click meets
		// first.
		Ui.click(days, (Day d) -> true);
		FormBookingActivity form = Ui.next(days, FormBookingActivity.class);
		Ui.loaded();
		return form.findViewById(R.id.tableLayout);
	}

	private static TextView produced(ViewGroup rows, CharSequence group)
	{
		// Finds the row by its item-group text and returns its produced-quantity view. An unknown
		// group fails the test.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.itemGroupTextView)).getText().toString().equals(group.toString()))
				return rows.getChildAt(i).findViewById(R.id.producedQtyTextView);
		throw new AssertionError("No row of " + group);
	}

	@Test
	public void formingBookingAndItsWeightAreStoredAndReadBack() throws Exception
	{
		ViewGroup rows = formingRows();
		// The last row of the forming table is used. Its produced count is read before the
		// increment.
		View row = rows.getChildAt(rows.getChildCount() - 1);
		CharSequence group = ((TextView) row.findViewById(R.id.itemGroupTextView)).getText();
		TextView produced = row.findViewById(R.id.producedQtyTextView);
		int before = Integer.parseInt(produced.getText().toString());
		// One increment books one unit. The count must go from before to before + 1, and the
		// newest goods receipt must carry comments starting with Ausformung.
		row.findViewById(R.id.incrementButton).performClick();
		Ui.waitFor(() -> produced.getText().toString().equals(String.valueOf(before + 1)));
		// The query runs only after loading has finished, so the receipt has been written.
		Ui.loaded();
		assertTrue(Ui.query("SBO_CHEESE", "select Comments from OIGN order by DocEntry desc limit 1").toString().startsWith("Ausformung"));

		((EditText) row.findViewById(R.id.weightEditText)).setText("12.5");
		row.findViewById(R.id.submitWeightButton).performClick();
		// The weight field is cleared once the weight has been submitted, which ends the wait. The
		// newest weight record must then hold 12.5.
		Ui.waitFor(() -> ((EditText) row.findViewById(R.id.weightEditText)).getText().length() == 0);
		assertEquals(12.5, ((Number) Ui.query("SBO_CHEESE", "select U_Weight from `@CMP_WEIGHT` order by DocEntry desc limit 1")).doubleValue(), 0.001);

		// A freshly opened forming screen, with the row found by item group, must show the
		// incremented count. The booking was therefore stored, not only shown.
		assertEquals(String.valueOf(before + 1), produced(formingRows(), group).getText().toString());
	}

	@Test
	public void cnbRecordAndItsGoodsIssueAreStored() throws Exception
	{
		CnbDocActivity cnb = Robolectric.buildActivity(CnbDocActivity.class).setup().get();
		Ui.type(cnb, R.id.itemCodeEditText, "Z5003");
		// Calling the focus handler with false acts as leaving the item field, which makes the
		// screen look up the item code.
		cnb.onEditTextFocusChange(cnb.findViewById(R.id.itemCodeEditText), false);
		// Rennet (item group 119) gets the quantity, which is issued once the record is stored.
		Ui.waitFor(() -> cnb.findViewById(R.id.quantityInputLayout).getVisibility() == View.VISIBLE);
		Ui.type(cnb, R.id.quantityEditText, "1.5");
		Ui.type(cnb, R.id.machineNumberEditText, "M1");
		Ui.type(cnb, R.id.orderNumberEditText, "O-77");
		Ui.type(cnb, R.id.batchNumberEditText, "L-001");
		Ui.type(cnb, R.id.employeeEditText, "worker");
		cnb.findViewById(R.id.commitButton).performClick();
		// The first dialog confirms the stored record, whose fields are then read back in one
		// line.
		assertTrue(Ui.dialogText().contains(cnb.getString(R.string.cnb_alert_booking_cnb_done)));
		assertEquals("Z5003 M1 O-77 L-001 worker", Ui.query("SBO_CHEESE", "select concat_ws(' ', U_ItemCode, U_MachineNo, U_OrderNo, U_BatchNum, U_Employee)"
				+ " from `@CMP_OCNB` order by DocEntry desc limit 1"));
		// Confirming that dialog leads on to the goods issue and its own done dialog.
		Ui.ok();
		assertTrue(Ui.dialogText().contains(cnb.getString(R.string.cnb_alert_booking_ige_done)));
		// The newest issue line is joined with the batch quantity of AbsEntry 518. The query
		// expects item Z5003, an issued 1.5 and 8.5 left in that batch.
		assertEquals("Z5003 1.5 8.5", Ui.query("SBO_CHEESE", "select concat_ws(' ', l.ItemCode, round(l.Quantity, 1), round(q.Quantity, 1)) from IGE1 l"
				+ " join OBTQ q on q.ItemCode = l.ItemCode and q.AbsEntry = 518 where l.DocEntry = (select max(DocEntry) from OIGE)"));
	}

	@Test
	public void remindersOfDueMaintenanceTasksAreScheduledAndFireWithTheTasksLatestData() throws Exception
	{
		// Reminders are switched on in the options before they are scheduled.
		Options.opts.mtpnNotifications = true;
		NotificationActionReceiver.scheduleNotifications(App.app);
		AlarmManager alarms = (AlarmManager) App.app.getSystemService(Context.ALARM_SERVICE);
		// The reminders are the alarms at a wall-clock time: those of the tasks still due (next week's cleaning at least).
		Ui.waitFor(() -> Fn.find(shadowOf(alarms).getScheduledAlarms(), a -> a.type == AlarmManager.RTC_WAKEUP) != null);
		// The first RTC_WAKEUP alarm is taken as a reminder, and its trigger time must lie in the
		// future.
		ScheduledAlarm reminder = Fn.find(shadowOf(alarms).getScheduledAlarms(), a -> a.type == AlarmManager.RTC_WAKEUP);
		assertTrue(reminder.triggerAtTime > System.currentTimeMillis());
		// The alarm's saved intent is handed straight to the receiver, as the alarm would do when
		// it fires. The notification it posts, id 0, has the maintenance title.
		new NotificationActionReceiver().onReceive(App.app, shadowOf(reminder.operation).getSavedIntent());
		Notification shown = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(App.app.getString(R.string.notification_title_mtpn), shadowOf(shown).getContentTitle().toString());

		// The weekly cleaning, renamed and moved a day on, fires after the next rescheduling with its new name and opens its new data.
		List<Long> times = Fn.map(shadowOf(alarms).getScheduledAlarms(), a -> a.triggerAtTime);
		// The new name is bound as the statement's parameter. U_NextDate moves one day later.
		Ui.update("SBO_CHEESE", "update `@CMP_MTPN_TASKS` set `Name` = ?, `U_NextDate` = `U_NextDate` + interval 1 day where `Code` = 'T1'", "Deep cleaning");
		try {
			NotificationActionReceiver.scheduleNotifications(App.app);
			Predicate<ScheduledAlarm> isMoved = a -> a.type == AlarmManager.RTC_WAKEUP && !times.contains(a.triggerAtTime);
			Ui.waitFor(() -> Fn.find(shadowOf(alarms).getScheduledAlarms(), isMoved::test) != null);
			ScheduledAlarm moved = Fn.find(shadowOf(alarms).getScheduledAlarms(), isMoved::test);
			new NotificationActionReceiver().onReceive(App.app, shadowOf(moved.operation).getSavedIntent());
			shown = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			assertTrue(shadowOf(shown).getContentText().toString().contains("Deep cleaning"));
			// The notification's content intent opens the execution screen with the task's new
			// name.
			MtpnExecutionActivity opened = Robolectric.buildActivity(MtpnExecutionActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
			assertEquals("Deep cleaning", Ui.text(opened, R.id.taskNameTextView));
		} finally {
			// The task's name and date are restored even when an assertion fails, so later tests
			// see the seeded row.
			Ui.update("SBO_CHEESE", "update `@CMP_MTPN_TASKS` set `Name` = 'Weekly cleaning', `U_NextDate` = `U_NextDate` - interval 1 day where `Code` = 'T1'");
		}
	}

	@Test
	public void recipeOfTwoComponentsIsBookedAndShowsInTodaysHistory() throws Exception
	{
		RcpRecipesActivity recipes = Robolectric.buildActivity(RcpRecipesActivity.class).setup().get();
		// Recipe R101 is opened and its line for Z5002 booked with batch C-001 and quantity 2. The
		// input screen's result is carried back to the lines screen by the Ui helpers.
		Ui.click(recipes, (IttDoc r) -> "R101".equals(r.code));
		RcpLinesActivity lines = Ui.next(recipes, RcpLinesActivity.class);
		Ui.loaded();
		Ui.click(lines, (Line<?> l) -> l.item.code.equals("Z5002"));
		RcpQuantityInputActivity input = Ui.nextForResult(lines, RcpQuantityInputActivity.class);
		Ui.loaded();
		Ui.pickBatch(input, "C-001");
		Ui.enterQuantity(lines, input, "2");

		lines.findViewById(R.id.bottomButton).performClick();
		RcpEditDocActivity edit = Ui.next(lines, RcpEditDocActivity.class);
		Ui.loaded();
		edit.findViewById(R.id.commitButton).performClick();
		RcpMenuActivity menu = Ui.next(edit, RcpMenuActivity.class);
		String lastLines = "select group_concat(concat_ws(' ', U_ItemCode, round(U_Quantity), U_BatchNum) order by LineId)"
				+ " from `@CMP_RCP1` where DocEntry = (select max(DocEntry) from `@CMP_ORCP`)";
		// Z5001's 600 is not entered in this test, yet it must appear before Z5002 in line order.
		assertEquals("Z5001 600,Z5002 2 C-001", Ui.query("SBO_CHEESE", lastLines));

		// The menu's repeat books the last recipe once more.
		Object before = Ui.query("SBO_CHEESE", "select max(DocEntry) from `@CMP_ORCP`");
		menu.findViewById(R.id.repeatButton).performClick();
		// The repeat confirms itself with a toast, not a dialog, so the wait reads the latest
		// toast.
		Ui.waitFor(() -> menu.getString(R.string.alert_transfer_done).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(((Number) before).intValue() + 1, ((Number) Ui.query("SBO_CHEESE", "select max(DocEntry) from `@CMP_ORCP`")).intValue());
		// The repeated booking holds the same lines as the one before it.
		assertEquals("Z5001 600,Z5002 2 C-001", Ui.query("SBO_CHEESE", lastLines));

		RcpHistoryActivity history = Robolectric.buildActivity(RcpHistoryActivity.class).setup().get();
		Ui.loaded();
		// One row per recipe, with that recipe's bookings of today: the seeded one, this one and its repeat.
		RcpDocList booked = Fn.find(Ui.<RcpDocList>shown(history), l -> "R101".equals(l.get(0).code));
		// R101's row holds three bookings of today.
		assertEquals(3, booked.size());
	}

	@Test
	public void packagingRunIsStoredAndShownAsPackaged() throws Exception
	{
		PackagingDaysActivity days = Robolectric.buildActivity(PackagingDaysActivity.class).setup().get();
		// Friday of this week (of next week on a weekend), whose list covers the two weeks before it.
		Day friday = Ui.<Day>shown(days).get(9);
		Ui.click(days, (Day d) -> d == friday);
		PackagingItemsActivity items = Ui.next(days, PackagingItemsActivity.class);
		Ui.waitFor(() -> Fn.exists(Ui.shown(items), (PlanQuantity p) -> p.item.code.equals("K1010")));
		PlanQuantity plan = Fn.find(Ui.shown(items), (PlanQuantity p) -> p.item.code.equals("K1010"));
		// The packaged quantity shown before the booking is kept, to compare after reopening.
		double packed = packagedQuantity(items, plan);
		Ui.click(items, (PlanQuantity p) -> p == plan);

		PackagingBatchesActivity batches = Ui.next(items, PackagingBatchesActivity.class);
		Ui.click(batches, (BatchStock b) -> b.batch.batchNumber.equals("F-101-1"));
		PackagingBookingActivity booking = Ui.nextForResult(batches, PackagingBookingActivity.class);
		Ui.type(booking, R.id.quantityEditText, "2");
		booking.findViewById(R.id.commitButton).performClick();
		// Ui.back returns from the booking screen to the batches screen with its result.
		Ui.back(batches, booking);
		// 2 boxes of 12 pieces of curd each are issued, and 2 boxes received for the packaging day.
		assertEquals("R101 24 F-101-1", Ui.query("SBO_CHEESE", "select concat_ws(' ', l.ItemCode, round(l.Quantity), b.DistNumber) from IGE1 l"
				+ " join OITL t on t.DocType = 60 and t.DocEntry = l.DocEntry join ITL1 i on i.LogEntry = t.LogEntry"
				+ " join OBTN b on b.ItemCode = i.ItemCode and b.SysNumber = i.SysNumber where l.DocEntry = (select max(DocEntry) from OIGE)"));
		// The receipt's Ref2 must hold the packaging day formatted as yyyyMMdd.
		assertEquals("K1010 2", Ui.query("SBO_CHEESE", "select concat_ws(' ', l.ItemCode, round(l.Quantity)) from IGN1 l join OIGN d on d.DocEntry = l.DocEntry"
				+ " where d.DocEntry = (select max(DocEntry) from OIGN) and d.Ref2 = ?", new java.text.SimpleDateFormat("yyyyMMdd").format(plan.day.date)));

		PackagingDaysActivity daysAgain = Robolectric.buildActivity(PackagingDaysActivity.class).setup().get();
		Ui.click(daysAgain, (Day d) -> d.equals(friday));
		PackagingItemsActivity again = Ui.next(daysAgain, PackagingItemsActivity.class);
		Ui.waitFor(() -> Ui.shown(again).contains(plan));
		// Reopened, the plan's row shows exactly 2 more packaged than before the booking.
		assertEquals(packed + 2, packagedQuantity(again, Fn.find(Ui.shown(again), (PlanQuantity p) -> p.equals(plan))), 0);
	}

	/** The packaged quantity that the plan's row shows beside the planned one. */
	private static double packagedQuantity(PackagingItemsActivity items, PlanQuantity plan)
	{
		// Builds the row view fresh from the adapter at the plan's position. The number is parsed
		// with NF from the text before the first space, so a text starting "5 " gives 5.0. A text
		// without a space makes substring throw.
		ListView list = items.findViewById(R.id.listView);
		int position = Ui.shown(items).indexOf(plan);
		View row = list.getAdapter().getView(position, null, list);
		String shown = ((TextView) row.findViewById(R.id.quantityTextView)).getText().toString();
		return NF.parseDouble(shown.substring(0, shown.indexOf(' ')));
	}

	@Test
	public void batchAndEmployeeAllocatedToAnOrderLineAreStoredAndReadBack() throws Exception
	{
		CheeseAllocDocsActivity docs = Robolectric.buildActivity(CheeseAllocDocsActivity.class).setup().get();
		Ui.click(docs, (Document d) -> d.docNum.equals("5180"));
		CheeseAllocLinesActivity lines = Ui.next(docs, CheeseAllocLinesActivity.class);
		// The batch number is read from the database by AbsEntry 519 rather than written into the
		// test.
		String batch = (String) Ui.query("SBO_CHEESE", "select DistNumber from OBTN where AbsEntry = 519");

		// Tapping the batch field of the first row opens the batch screen for a result.
		allocRow(lines).findViewById(R.id.batchNumberEditText).performClick();
		CheeseAllocBatchesActivity batches = Ui.nextForResult(lines, CheeseAllocBatchesActivity.class);
		Ui.type(batches, R.id.batchNumberEditText, batch);
		Ui.type(batches, R.id.quantityEditText, "4");
		// The top button adds the entry; the list must then hold one batch before the bottom
		// button confirms it.
		batches.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Ui.shown(batches).size() == 1);
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, batches);

		allocRow(lines).findViewById(R.id.employeeEditText).performClick();
		// Tapping the employee field opens a text dialog, whose positive button sets the employee.
		android.app.AlertDialog employee = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) employee.findViewById(R.id.editText)).setText("worker");
		employee.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> !employee.isShowing());
		lines.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.alert_transfer_done)));
		assertEquals(batch + " (4 Box) worker", Ui.query("SBO_CHEESE", "select concat_ws(' ', U_CMP_AllocBatch, U_CMP_AllocEmp) from RDR1 where DocEntry = 518 and LineNum = 0"));

		CheeseAllocDocsActivity again = Robolectric.buildActivity(CheeseAllocDocsActivity.class).setup().get();
		// The reopened order list marks order 5180 as complete.
		Ui.waitFor(() -> Fn.exists(Ui.shown(again), (Document d) -> d.docNum.equals("5180") && d.cheeseAllocComplete));
	}

	private static View allocRow(CheeseAllocLinesActivity lines)
	{
		// Only the first row is needed, so its view is built fresh from the adapter for position
		// 0.
		ListView list = lines.findViewById(R.id.listView);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void deliveryDateOfAPickedOrderIsChanged() throws Exception
	{
		PklOverviewActivity overview = Robolectric.buildActivity(PklOverviewActivity.class).setup().get();
		ListView list = overview.findViewById(R.id.listView);
		int[] position = { -1 };
		// The lambda stores the found position in the one-element array, since a lambda can't
		// assign a local variable. The value -1 means the order is not yet shown.
		Ui.waitFor(() -> (position[0] = Fn.indexOf(Ui.shown(overview), (PklOverviewLine l) -> l.isPkl && l.getPklLine().document.docId == 510)) != -1);
		// The long-click listener is called directly with the found position, which opens the
		// options dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position[0], position[0]);
		Ui.option(overview.getString(R.string.pkl_overview_dialog_opt_update_delivery));
		android.app.AlertDialog date = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) date.findViewById(R.id.editText)).setText("24.12.2026");
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.loaded();
		// The new date must be stored in U_CMP_DelDate of order 510 and shown on the row with its
		// label.
		assertEquals(java.sql.Date.valueOf("2026-12-24"), Ui.query("SBO_CHEESE", "select U_CMP_DelDate from ORDR where DocEntry = 510"));
		View row = list.getAdapter().getView(position[0], null, list);
		assertEquals("Speditionsdatum: 24.12.2026", ((TextView) row.findViewById(R.id.cheeseDeliveryDateTextView)).getText().toString());
	}
}
