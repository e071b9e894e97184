package de.cyletix.wms.ui.cheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
import de.cyletix.wms.ui.itm.BatchesActivity;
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
		IfCompany.login("CHEESE");
	}

	@Test
	public void eventsListShowsTheSeededEvents()
	{
		EvtsEventsActivity events = Robolectric.buildActivity(EvtsEventsActivity.class).setup().get();
		Ui.loaded();
		List<Event> shown = Ui.shown(events);
		assertEquals(List.of("Summer festival", "Cheese fair", "Dairy inspection"), Fn.map(shown, e -> e.name));
	}

	/** Scans the resource on the maintenance objects' screen and opens its open task of that name. */
	private static MtpnExecutionActivity openTask(String resource, String task)
	{
		MtpnObjectsActivity objects = Robolectric.buildActivity(MtpnObjectsActivity.class).setup().get();
		Ui.loaded();
		objects.handleRawTextBarcode(resource);
		MtpnObjectTasksActivity tasks = Ui.next(objects, MtpnObjectTasksActivity.class);
		Ui.click(tasks, (Task t) -> !(t instanceof Execution) && t.name.equals(task));
		MtpnExecutionActivity execution = Ui.next(tasks, MtpnExecutionActivity.class);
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
		execution.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(execution.getString(R.string.error_inputs)));
	}

	@Test
	public void plannedQuantityOfADayIsStoredAndReadBack() throws Exception
	{
		PlanningDaysActivity days = Robolectric.buildActivity(PlanningDaysActivity.class).setup().get();
		Day day = Ui.<Day>shown(days).get(5);
		Ui.click(days, (Day d) -> d == day);
		PlanningQuantitiesActivity plan = Ui.next(days, PlanningQuantitiesActivity.class);
		Ui.loaded();
		plannedQuantity(plan, "K1010").setText("15");
		plan.findViewById(R.id.saveButton).performClick();
		Ui.waitFor(plan::isFinishing);
		assertEquals(15, ((Number) Ui.query("SBO_CHEESE", "select U_Quantity from `@CMP_PLAN` where U_ItemCode = 'K1010' and U_Date = ? and U_PackOnly = 'N'",
				new java.sql.Date(day.date.getTime()))).intValue());

		PlanningDaysActivity daysAgain = Robolectric.buildActivity(PlanningDaysActivity.class).setup().get();
		Ui.click(daysAgain, (Day d) -> d.equals(day));
		PlanningQuantitiesActivity again = Ui.next(daysAgain, PlanningQuantitiesActivity.class);
		Ui.loaded();
		assertEquals("15", plannedQuantity(again, "K1010").getText().toString());
	}

	private static EditText plannedQuantity(PlanningQuantitiesActivity plan, String itemCode)
	{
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
		Ui.click(days, (Day d) -> true);
		FormBookingActivity form = Ui.next(days, FormBookingActivity.class);
		Ui.loaded();
		return form.findViewById(R.id.tableLayout);
	}

	private static TextView produced(ViewGroup rows, CharSequence group)
	{
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.itemGroupTextView)).getText().toString().equals(group.toString()))
				return rows.getChildAt(i).findViewById(R.id.producedQtyTextView);
		throw new AssertionError("No row of " + group);
	}

	@Test
	public void formingBookingAndItsWeightAreStoredAndReadBack() throws Exception
	{
		ViewGroup rows = formingRows();
		View row = rows.getChildAt(rows.getChildCount() - 1);
		CharSequence group = ((TextView) row.findViewById(R.id.itemGroupTextView)).getText();
		TextView produced = row.findViewById(R.id.producedQtyTextView);
		int before = Integer.parseInt(produced.getText().toString());
		row.findViewById(R.id.incrementButton).performClick();
		Ui.waitFor(() -> produced.getText().toString().equals(String.valueOf(before + 1)));
		Ui.loaded();
		assertTrue(Ui.query("SBO_CHEESE", "select Comments from OIGN order by DocEntry desc limit 1").toString().startsWith("Ausformung"));

		((EditText) row.findViewById(R.id.weightEditText)).setText("12.5");
		row.findViewById(R.id.submitWeightButton).performClick();
		Ui.waitFor(() -> ((EditText) row.findViewById(R.id.weightEditText)).getText().length() == 0);
		assertEquals(12.5, ((Number) Ui.query("SBO_CHEESE", "select U_Weight from `@CMP_WEIGHT` order by DocEntry desc limit 1")).doubleValue(), 0.001);

		assertEquals(String.valueOf(before + 1), produced(formingRows(), group).getText().toString());
	}

	@Test
	public void cnbRecordIsStored() throws Exception
	{
		CnbDocActivity cnb = Robolectric.buildActivity(CnbDocActivity.class).setup().get();
		Ui.type(cnb, R.id.itemCodeEditText, "Z5002");
		Ui.type(cnb, R.id.machineNumberEditText, "M1");
		Ui.type(cnb, R.id.orderNumberEditText, "O-77");
		Ui.type(cnb, R.id.batchNumberEditText, "C-001");
		Ui.type(cnb, R.id.employeeEditText, "worker");
		cnb.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(cnb.getString(R.string.cnb_alert_booking_cnb_done)));
		assertEquals("Z5002 M1 O-77 C-001 worker", Ui.query("SBO_CHEESE", "select concat_ws(' ', U_ItemCode, U_MachineNo, U_OrderNo, U_BatchNum, U_Employee)"
				+ " from `@CMP_OCNB` order by DocEntry desc limit 1"));
	}

	@Test
	public void remindersOfDueMaintenanceTasksAreScheduledAndFire()
	{
		Options.opts.mtpnNotifications = true;
		NotificationActionReceiver.scheduleNotifications(App.app);
		AlarmManager alarms = (AlarmManager) App.app.getSystemService(Context.ALARM_SERVICE);
		// The reminders are the alarms at a wall-clock time: those of the tasks still due (next week's cleaning at least).
		Ui.waitFor(() -> Fn.find(shadowOf(alarms).getScheduledAlarms(), a -> a.type == AlarmManager.RTC_WAKEUP) != null);
		ScheduledAlarm reminder = Fn.find(shadowOf(alarms).getScheduledAlarms(), a -> a.type == AlarmManager.RTC_WAKEUP);
		assertTrue(reminder.triggerAtTime > System.currentTimeMillis());
		new NotificationActionReceiver().onReceive(App.app, shadowOf(reminder.operation).getSavedIntent());
		Notification shown = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(App.app.getString(R.string.notification_title_mtpn), shadowOf(shown).getContentTitle().toString());
	}

	@Test
	public void recipeOfTwoComponentsIsBookedAndShowsInTodaysHistory() throws Exception
	{
		RcpRecipesActivity recipes = Robolectric.buildActivity(RcpRecipesActivity.class).setup().get();
		Ui.click(recipes, (IttDoc r) -> "R101".equals(r.code));
		RcpLinesActivity lines = Ui.next(recipes, RcpLinesActivity.class);
		Ui.loaded();
		Ui.click(lines, (Line<?> l) -> l.item.code.equals("Z5002"));
		RcpQuantityInputActivity input = Ui.nextForResult(lines, RcpQuantityInputActivity.class);
		Ui.loaded();
		input.findViewById(R.id.batchNumberButton).performClick();
		BatchesActivity batches = Ui.nextForResult(input, BatchesActivity.class);
		Ui.click(batches, (BatchStock stock) -> stock.batch.batchNumber.equals("C-001"));
		Ui.back(input, batches);
		Ui.type(input, R.id.quantityEditText, "2");
		input.findViewById(R.id.finishButton).performClick();
		Ui.back(lines, input);

		lines.findViewById(R.id.bottomButton).performClick();
		RcpEditDocActivity edit = Ui.next(lines, RcpEditDocActivity.class);
		Ui.loaded();
		edit.findViewById(R.id.commitButton).performClick();
		Ui.next(edit, RcpMenuActivity.class);
		assertEquals("Z5001 600,Z5002 2 C-001", Ui.query("SBO_CHEESE", "select group_concat(concat_ws(' ', U_ItemCode, round(U_Quantity), U_BatchNum) order by LineId)"
				+ " from `@CMP_RCP1` where DocEntry = (select max(DocEntry) from `@CMP_ORCP`)"));

		RcpHistoryActivity history = Robolectric.buildActivity(RcpHistoryActivity.class).setup().get();
		Ui.loaded();
		// One row per recipe, with that recipe's bookings of today: the seeded one and this one.
		RcpDocList booked = Fn.find(Ui.<RcpDocList>shown(history), l -> "R101".equals(l.get(0).code));
		assertEquals(2, booked.size());
	}
}
