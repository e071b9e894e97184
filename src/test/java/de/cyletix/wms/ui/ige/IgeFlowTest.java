package de.cyletix.wms.ui.ige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.util.Fn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

		// The scanner hands a plain code to the resumed screen's handleRawTextBarcode.
		lines.handleRawTextBarcode("4000000000017");
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		loaded();
		Ui.type(input, R.id.quantityEditText, "3");
		input.findViewById(R.id.finishButton).performClick();
		back(lines, input);

		lines.findViewById(R.id.topButton).performClick();
		ItemsActivity items = nextForResult(lines, ItemsActivity.class);
		Ui.type(items, R.id.filterEditText, "B2000");
		click(items, (Item item) -> item.code.equals("B2000"));
		back(lines, items);
		input = Ui.next(lines, IgeQuantityInputActivity.class);
		loaded();
		input.findViewById(R.id.batchNumberButton).performClick();
		BatchesActivity batches = nextForResult(input, BatchesActivity.class);
		click(batches, (BatchStock stock) -> stock.batch.batchNumber.equals("B-001"));
		back(input, batches);
		assertEquals("B-001", text(input, R.id.batchNumberEditText));
		Ui.type(input, R.id.quantityEditText, "2");
		input.findViewById(R.id.finishButton).performClick();
		back(lines, input);

		lines.handleRawTextBarcode("4000000009999");
		assertTrue(Ui.dialogText().contains(lines.getString(R.string.error_not_found_barcode)));
		ShadowDialog.getLatestDialog().dismiss();

		lines.findViewById(R.id.bottomButton).performClick();
		IgeEditDocActivity edit = Ui.next(lines, IgeEditDocActivity.class);
		loaded();
		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IgeBookedDocActivity booked = Ui.next(edit, IgeBookedDocActivity.class);

		Object docNum = sboSl("select max(DocNum) from OIGE");
		assertEquals(booked.getString(R.string.lines_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[A1000 3.0, B2000 2.0]", Fn.map(shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		assertEquals("A1000 3,B2000 2", sboSl("select group_concat(l.ItemCode, ' ', round(l.Quantity) order by l.LineNum)"
				+ " from IGE1 l join OIGE d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals("B-001", sboSl("select b.DistNumber from OITL t join ITL1 i on i.LogEntry = t.LogEntry"
				+ " join OBTN b on b.AbsEntry = i.MdAbsEntry join OIGE d on d.DocEntry = t.DocEntry"
				+ " where t.DocType = 60 and d.DocNum = ?", docNum));
	}

	private static IgeLinesActivity openIge() throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.IGE);
		return Ui.next(menu, IgeLinesActivity.class);
	}

	/** Waits, as a user does, until the screen's progress dialog is gone. */
	private static void loaded()
	{
		Ui.waitFor(() -> !Fn.exists(ShadowDialog.getShownDialogs(), Dialog::isShowing));
	}

	private static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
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

	/** The first value that the query finds in the stand-in's SBO_SL company DB. */
	private static Object sboSl(String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/SBO_SL", "demo", "demo");
				PreparedStatement query = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				query.setObject(i + 1, params[i]);
			ResultSet rows = query.executeQuery();
			return rows.next() ? rows.getObject(1) : null;
		}
	}
}
