package de.cyletix.wms.ui.pkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.DemoSystem;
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

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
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
	/**
	 * Android's HttpURLConnection sends the Service Layer's PATCH; the JDK's, which the app gets
	 * under Robolectric, refuses it, so its list of methods gets PATCH as well.
	 */
	@BeforeClass
	public static void allowPatch() throws Exception
	{
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		Class<?> type = unsafe.getClass();
		Field field = Class.forName(HttpURLConnection.class.getName()).getDeclaredField("methods");
		Object base = type.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
		long offset = (Long) type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
		String[] methods = (String[]) type.getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset);
		if (!Arrays.asList(methods).contains("PATCH")) {
			String[] withPatch = Arrays.copyOf(methods, methods.length + 1);
			withPatch[methods.length] = "PATCH";
			type.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, withPatch);
		}
	}

	@Test
	public void pickingMoreThanIsOpenIsRefused() throws Exception
	{
		ActivityController<PklOverviewActivity> overview = openPkl();
		PklLinesActivity lines = openList(overview, 512);
		click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.error_input_over_qty_expected)));
		assertEquals("[A1000 0.0]", picked(lines));
	}

	@Test
	public void releasedListIsPickedKeptAndSaved() throws Exception
	{
		ActivityController<PklOverviewActivity> overview = openPkl();
		PklLinesActivity lines = openList(overview, 510);

		click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		click(lines, (PklLine l) -> l.item.code.equals("B2000"));
		PklBatchesActivity batches = nextForResult(lines, PklBatchesActivity.class);
		Ui.type(batches, R.id.batchNumberEditText, "B-001");
		Ui.type(batches, R.id.locationCodeEditText, "02-A-01");
		Ui.type(batches, R.id.quantityEditText, "3");
		batches.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Fn.exists(shown(batches), (Batch b) -> b.getPickedQuantity() == 3));
		batches.findViewById(R.id.bottomButton).performClick();
		back(lines, batches);
		assertEquals("[A1000 4.0, B2000 3.0]", picked(lines));

		// Left and reopened: the progress is read back from pkl/unsaved.
		Ui.waitFor(() -> !lines.isTransactionInProgress());
		lines.finish();
		overview.resume();
		PklLinesActivity reopened = openList(overview, 510);
		assertEquals("[A1000 4.0, B2000 3.0]", picked(reopened));
		assertEquals("0,0", sboSl("select group_concat(round(PickQtty) order by PickEntry) from PKL1 where AbsEntry = 510"));

		reopened.findViewById(R.id.bottomButton).performClick();
		String done = Ui.dialogText();
		assertTrue(done, done.contains(reopened.getString(R.string.pkl_lines_alert_transfer_done_complete)));
		assertEquals("Y Y,Y", sboSl("select concat(d.Status, ' ', group_concat(l.PickStatus)) from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 510"));
		assertEquals("4,3", sboSl("select group_concat(round(PickQtty) order by PickEntry) from PKL1 where AbsEntry = 510"));
		assertEquals("B-001 02-A-01 3", sboSl("select concat(b.DistNumber, ' ', n.BinCode, ' ', round(abs(l.Quantity)))"
				+ " from OITL t join ITL1 i on i.LogEntry = t.LogEntry join OBTN b on b.AbsEntry = i.MdAbsEntry"
				+ " join OBTL l on l.ITLEntry = t.LogEntry join OBIN n on n.AbsEntry = l.BinAbs"
				+ " where t.DocType = 156 and t.DocEntry = 510 and t.DocLine = 1"));
	}

	@Test
	public void unreleasedOrderLineIsReleasedToANewList() throws Exception
	{
		ActivityController<PklOverviewActivity> controller = openPkl();
		PklOverviewActivity overview = controller.get();
		tab(overview, 0);
		click(overview, (PklOverviewLine l) -> !l.isPkl && l.getBaseLine().document.docNum.equals("5130"));
		RdrLinesActivity order = Ui.next(overview, RdrLinesActivity.class);
		controller.pause();
		Ui.waitFor(() -> !shown(order).isEmpty());
		assertEquals("[0 5.0]", Fn.map(shown(order), (RdrLine l) -> l.lineId + " " + l.unreleasedQuantity).toString());

		// Released to a new pick list in the ERP itself: the app offers no release of its own.
		sboSl("insert into OPKL (AbsEntry, Name, PickDate, Status) values (513, 'worker', '2024-06-14', 'R')");
		sboSl("insert into PKL1 (AbsEntry, PickEntry, BaseObject, OrderEntry, OrderLine, RelQtty) values (513, 0, 17, 513, 0, 5)");
		order.finish();
		controller.resume();
		loaded();
		Ui.waitFor(() -> !Fn.exists(shown(overview), (PklOverviewLine l) -> !l.isPkl && l.getBaseLine().document.docNum.equals("5130")));
		tab(overview, 1);
		PklLinesActivity lines = openList(controller, 513);
		assertEquals("[A1000 0.0]", picked(lines));
		assertEquals(5.0, ((PklLine) shown(lines).get(0)).openQuantity, 0);
	}

	@Test
	public void pickedListIsDeliveredAndReadBack() throws Exception
	{
		PklOverviewActivity overview = openPkl().get();
		tab(overview, 2);
		click(overview, (PklOverviewLine l) -> l.isPkl && l.getPklLine().document.docId == 511);
		choose(overview.getString(R.string.pkl_overview_dialog_opt_dln));
		DlnLinesActivity lines = Ui.next(overview, DlnLinesActivity.class);
		Ui.waitFor(() -> !shown(lines).isEmpty());
		lines.findViewById(R.id.bottomButton).performClick();
		DlnEditDocActivity edit = Ui.next(lines, DlnEditDocActivity.class);
		loaded();
		edit.findViewById(R.id.commitButton).performClick();
		String done = Ui.dialogText();
		assertTrue(done, done.contains(edit.getString(R.string.alert_transfer_done)));
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DlnBookedDocActivity booked = Ui.next(edit, DlnBookedDocActivity.class);

		Object docNum = sboSl("select max(DocNum) from ODLN");
		assertEquals(booked.getString(R.string.dln_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[A1000 2.0]", Fn.map(shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		assertEquals("A1000 2 511", sboSl("select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseEntry)"
				+ " from DLN1 l join ODLN d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals("C C", sboSl("select concat(d.Status, ' ', l.PickStatus) from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 511"));
	}

	@Test
	public void pickedQuantityIsSavedThroughTheIntegrationFramework() throws Exception
	{
		IfCompany.login();
		PklLinesActivity lines = openList(Robolectric.buildActivity(PklOverviewActivity.class).setup(), 510);
		click(lines, (PklLine l) -> l.item.code.equals("A1000"));
		AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.quantityEditText)).setText("4");
		quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> !lines.isTransactionInProgress());
		lines.findViewById(R.id.bottomButton).performClick();
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.pkl_lines_alert_transfer_done_incomplete)));
		assertEquals("P 4,0", query("SBO_IF", "select concat(d.Status, ' ', group_concat(round(l.PickQtty) order by l.PickEntry))"
				+ " from OPKL d join PKL1 l on l.AbsEntry = d.AbsEntry where d.AbsEntry = 510"));
	}

	private static ActivityController<PklOverviewActivity> openPkl() throws Exception
	{
		DemoSystem.install();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PKL);
		Intent[] next = new Intent[1];
		Ui.waitFor(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(PklOverviewActivity.class, next[0]).setup();
	}

	/** Taps the pick list's row in the overview's shown tab, leaving the overview, and waits for the list's lines. */
	private static PklLinesActivity openList(ActivityController<PklOverviewActivity> overview, int docId)
	{
		click(overview.get(), (PklOverviewLine l) -> l.isPkl && l.getPklLine().document.docId == docId);
		PklLinesActivity lines = Ui.next(overview.get(), PklLinesActivity.class);
		overview.pause();
		Ui.waitFor(() -> !shown(lines).isEmpty());
		return lines;
	}

	/** Selects the overview's tab: 0 unreleased, 1 released, 2 picked; each selection loads it. */
	private static void tab(PklOverviewActivity overview, int index)
	{
		TabLayout tabs = overview.findViewById(R.id.pklOverviewTabLayout);
		tabs.getTabAt(index).select();
		loaded();
	}

	/** Taps the option of the shown options dialog. */
	private static void choose(String option)
	{
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		click(list, (String o) -> o.equals(option));
	}

	private static String picked(PklLinesActivity lines)
	{
		return Fn.map(shown(lines), (PklLine l) -> l.item.code + " " + l.getQuantity()).toString();
	}

	/** Waits, as a user does, until the screen's progress dialog is gone. */
	private static void loaded()
	{
		Ui.waitFor(() -> !Fn.exists(ShadowDialog.getShownDialogs(), Dialog::isShowing));
	}

	/** Waits for a shown row that matches, and taps it. */
	private static <T> void click(Activity activity, Predicate<T> row)
	{
		click(activity.findViewById(R.id.listView), row);
	}

	private static <T> void click(AdapterView<?> list, Predicate<T> row)
	{
		int[] position = { -1 };
		Ui.waitFor(() -> {
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				if (row.test((T) adapter.getItem(i)))
					position[0] = i;
			return position[0] != -1;
		});
		list.performItemClick(null, position[0], position[0]);
	}

	private static <T> List<T> shown(Activity activity)
	{
		Adapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		List<T> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((T) adapter.getItem(i));
		return rows;
	}

	/** Like Ui.next, for a screen that from starts to get its result. */
	private static <A extends Activity> A nextForResult(Activity from, Class<A> type)
	{
		Intent[] next = new Intent[1];
		Ui.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		ActivityController<A> controller = Robolectric.buildActivity(type, next[0]);
		shadowOf(controller.get()).setCallingActivity(from.getComponentName());
		return controller.setup().get();
	}

	/** Waits until the screen finishes and hands its result back to the screen that started it. */
	private static void back(Activity from, Activity finished)
	{
		Ui.waitFor(finished::isFinishing);
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Ui.waitFor(() -> true);
	}

	/** The first value that the query finds in the stand-in's SBO_SL company DB, or runs the update. */
	private static Object sboSl(String sql, Object... params) throws Exception
	{
		return query("SBO_SL", sql, params);
	}

	private static Object query(String db, String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "demo", "demo");
				PreparedStatement query = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				query.setObject(i + 1, params[i]);
			if (!query.execute())
				return null;
			ResultSet rows = query.getResultSet();
			return rows.next() ? rows.getObject(1) : null;
		}
	}
}
