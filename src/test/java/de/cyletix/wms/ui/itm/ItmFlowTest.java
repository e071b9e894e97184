/*
 * Drives the stock information screens end to end under Robolectric against the demo system.
 * openItm logs in and opens the warehouses screen, where scanned codes lead to item lists and a
 * tapped item leads to its batches, serials or bins. List contents are checked through rows, which
 * maps each item of the list view's adapter to text with the caller's function and drops nulls.
 * assertRows polls rows until that text matches the expected string. Before a parent screen is
 * used again, resume calls its onResume.
 */
package de.cyletix.wms.ui.itm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.ige.SimpleIgeActivity;
import de.cyletix.wms.util.NF;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stock information on the SQL + Service Layer company of the demo system, through the app's
 * screens: a scanned warehouse, its items, an item's batches, serials and bins, a serial's details
 * and the one-line quick issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ItmFlowTest
{
	@Test
	public void warehouseListsItemsWithStockAndAnItemItsBatchesSerialsAndBins() throws Exception
	{
		WarehousesActivity warehouses = openItm();
		// Warehouse 16 holds A1000 40, B2000 12 and S3000 2. The child screens below split these
		// totals: B2000's 12 is its batches 5 + 7, and A1000's 40 is its bins 25 + 15.
		warehouses.handleRawTextBarcode("16");
		ItemsActivity items = Ui.next(warehouses, ItemsActivity.class);
		assertRows("[A1000 40, B2000 12, S3000 2]", items, (Item i) -> i.code + " " + cell(items, i, R.id.onHandQtyTextView));

		Ui.click(items, (Item i) -> i.code.equals("B2000"));
		BatchesActivity batches = Ui.next(items, BatchesActivity.class);
		assertRows("[B-001 5, B-002 7]", batches, (BatchStock b) -> b.batch.batchNumber + " " + NF.format(b.onHand));

		// The items screen was left for the batches screen, so it is resumed before its next row
		// is tapped.
		resume(items);
		Ui.click(items, (Item i) -> i.code.equals("S3000"));
		SerialsActivity serials = Ui.next(items, SerialsActivity.class);
		assertRows("[SN-1601, SN-1602]", serials, (Serial s) -> s.serialNumber);

		resume(items);
		Ui.click(items, (Item i) -> i.code.equals("A1000"));
		LocationsActivity bins = Ui.next(items, LocationsActivity.class);
		assertRows("[16-A-01 25, 16-A-02 15]", bins, (LocationStock l) -> l.location.code + " " + NF.format(l.quantity));

		resume(warehouses);
		// A bin code scanned on the same screen narrows the items to that bin: A1000 shows 25,
		// matching the 16-A-01 row of the bins list above.
		warehouses.handleRawTextBarcode("16-A-01");
		ItemsActivity inBin = Ui.next(warehouses, ItemsActivity.class);
		assertRows("[A1000 25, B2000 5, S3000 1]", inBin, (Item i) -> i.code + " " + cell(inBin, i, R.id.onHandQtyTextView));
	}

	@Test
	public void changedSerialDetailsAreReadBack() throws Exception
	{
		// Turned on before the module opens; with it set, tapping a serial is expected to start
		// SerialDetailsActivity.
		Options.opts.serialDetailsEnabled = true;
		WarehousesActivity warehouses = openItm();
		warehouses.handleRawTextBarcode("16");
		ItemsActivity items = Ui.next(warehouses, ItemsActivity.class);
		Ui.click(items, (Item i) -> i.code.equals("S3000"));
		SerialsActivity serials = Ui.next(items, SerialsActivity.class);
		Ui.click(serials, (Serial s) -> s.serialNumber.equals("SN-1602"));
		SerialDetailsActivity details = Ui.next(serials, SerialDetailsActivity.class);
		Ui.type(details, R.id.manufacturerNumberEditText, "M-77");
		Ui.type(details, R.id.detailsEditText, "scratched");
		Ui.loaded();
		details.findViewById(R.id.saveButton).performClick();
		String shown = Ui.dialogText();
		assertTrue(shown, shown.contains(details.getString(R.string.alert_transfer_done)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog lets the details screen finish; the serials screen is resumed only
		// after that.
		Ui.waitFor(details::isFinishing);

		resume(serials);
		// SN-1601 was not edited and has no manufacturer number, so it maps to "null". SN-1602
		// must show both typed values, read back after the resume.
		assertRows("[SN-1601 null, SN-1602 M-77 scratched]", serials, (Serial s) -> s.serialNumber + " " + (s.manufacturerNumber == null ? "null" : s.manufacturerNumber + " " + s.details));
	}

	@Test
	public void quickIssueBooksOneLineAndTheStockFalls() throws Exception
	{
		WarehousesActivity warehouses = openItm();
		warehouses.handleRawTextBarcode("01");
		ItemsActivity items = Ui.next(warehouses, ItemsActivity.class);
		// The list fills after the screen opens, so the A1000 row must exist before its cell is
		// read.
		Ui.waitFor(() -> rows(items, (Item i) -> i.code).contains("A1000"));
		// Every other item maps to null and is dropped by rows, so get(0) is A1000's on-hand text,
		// parsed back with NF.
		double before = NF.parseDouble(rows(items, (Item i) -> i.code.equals("A1000") ? cell(items, i, R.id.onHandQtyTextView) : null).get(0));
		Ui.click(items, (Item i) -> i.code.equals("A1000"));
		SimpleIgeActivity issue = Ui.next(items, SimpleIgeActivity.class);
		Ui.type(issue, R.id.quantityEditText, "4");
		issue.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(issue.getString(R.string.alert_transfer_done)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(issue::isFinishing);

		// The newest IGE1 line, by highest DocEntry, must be the issued item in warehouse 01 with
		// the rounded quantity 4.
		assertEquals("A1000 01 4", Ui.query("SBO_SL", "select concat(l.ItemCode, ' ', l.WhsCode, ' ', round(l.Quantity)) from IGE1 l order by l.DocEntry desc limit 1"));
		resume(items);
		// The same null filter leaves one expected row: a before of 30, for example, expects
		// NF.format(26.0).
		assertRows("[" + NF.format(before - 4) + "]", items, (Item i) -> i.code.equals("A1000") ? cell(items, i, R.id.onHandQtyTextView) : null);
	}

	/** The user comes back to the screen. */
	private static void resume(Activity activity)
	{
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	private static WarehousesActivity openItm() throws Exception
	{
		// All three tests start here: the demo system, a login to company SL, then the tile whose
		// module is ITM.
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.ITM);
		return Ui.next(menu, WarehousesActivity.class);
	}

	/** Waits until the screen shows these rows, each as text; rows shown as null are left out. */
	private static <T> void assertRows(String expected, Activity activity, Function<T, String> text)
	{
		// A one-element array lets the lambda keep each poll's text, since a lambda can capture
		// only effectively final locals.
		String[] shown = { null };
		try {
			Ui.waitFor(() -> expected.equals(shown[0] = rows(activity, text).toString()));
		} catch (AssertionError timedOut) {
			// When waitFor gives up with an AssertionError, this reports the expected rows against
			// the last ones seen instead of a bare timeout.
			assertEquals(expected, shown[0]);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> List<String> rows(Activity activity, Function<T, String> text)
	{
		ListView list = activity.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String row = text.apply((T) list.getAdapter().getItem(i));
			// Dropping null texts lets a mapping select single items by returning null for all the
			// others.
			if (row != null)
				rows.add(row);
		}
		return rows;
	}

	/** The text that the row of this item shows in the view with this id. */
	private static String cell(Activity activity, Object item, int id)
	{
		ListView list = activity.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == item)
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
		return null;
	}
}
