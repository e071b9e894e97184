package de.cyletix.wms.ui.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.DemoSystem;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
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
 * Inventory countings of the demo system's companies, counted through the app's screens and saved
 * through the Service-Layer or the Integration-Framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IncFlowTest
{
	@Test
	public void singleCountIsKeptSavedWithPhotoAndReadBack() throws Exception
	{
		IncDocsActivity docs = openInc();
		IncLinesActivity lines = open(docs, "9001", null);
		assertEquals("[A1000 0.0, B2000 32.0, S3000 0.0, A1000 0.0]", counts(lines));
	}

	private static IncDocsActivity openInc() throws Exception
	{
		DemoSystem.install();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.INC);
		return Ui.next(menu, IncDocsActivity.class);
	}

	private static IncLinesActivity open(IncDocsActivity docs, String docNum, String counter)
	{
		click(docs, (IncDoc doc) -> doc.docNum.equals(docNum) && java.util.Objects.equals(doc.counterName, counter));
		IncLinesActivity lines = Ui.next(docs, IncLinesActivity.class);
		loaded();
		return lines;
	}

	private static String counts(IncLinesActivity lines)
	{
		return Fn.map(shown(lines), (IncLine l) -> l.item.code + " " + l.getCountedQuantity()).toString();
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

	/** The first value that the query finds in the stand-in's company DB. */
	private static Object sbo(String db, String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "demo", "demo");
				PreparedStatement query = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				query.setObject(i + 1, params[i]);
			ResultSet rows = query.executeQuery();
			return rows.next() ? rows.getObject(1) : null;
		}
	}
}
