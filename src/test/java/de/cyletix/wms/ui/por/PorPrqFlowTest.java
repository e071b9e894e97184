/*
 * Drives two booking flows through the app's activities under Robolectric and checks each result
 * on screen and in the company database. Each test opens a module from the main menu tiles with
 * open. It adds lines with add, which scans a barcode, fills the quantity screen and hands that
 * screen's result back to the lines screen. It then books through Ui.book and compares the booked
 * screen's title and its rows, read by quantities, with rows queried from the document tables. The
 * purchase order runs on the demo system's SL company; the purchase request logs in through
 * IfCompany and reads back through B1IO's SQL input client.
 */
package de.cyletix.wms.ui.por;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.ListView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.prq.PrqBookedDocActivity;
import de.cyletix.wms.ui.prq.PrqEditDocActivity;
import de.cyletix.wms.ui.prq.PrqLinesActivity;
import de.cyletix.wms.ui.prq.PrqQuantityInputActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A purchase order for the supplier of a scanned item on the SQL + Service Layer company, and a
 * purchase request on company IF (written through the Integration Framework stand-in), through the
 * app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PorPrqFlowTest
{
	@Test
	public void purchaseOrderOfTwoScannedItemsIsBookedForTheItemsSupplier() throws Exception
	{
		Ui.useDemoSystem();
		PorSuppliersActivity suppliers = open(Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class), Module.POR, PorSuppliersActivity.class);
		// The supplier list fills after the screen opens, so the scans wait until it has at least
		// one row.
		Ui.waitFor(() -> ((ListView) suppliers.findViewById(R.id.listView)).getAdapter().getCount() > 0);
		// A barcode that matches no item must raise the not-found dialog, which is dismissed
		// before the next scan.
		suppliers.handleRawTextBarcode("4000000009999");
		assertTrue(Ui.dialogText().contains(suppliers.getString(R.string.error_not_found_barcode)));
		ShadowDialog.getLatestDialog().dismiss();

		// The scanned item's supplier opens the new order.
		suppliers.handleRawTextBarcode("4000000000017");
		PorLinesActivity lines = Ui.next(suppliers, PorLinesActivity.class);
		// The two lines are expected back as A1000 12.0 and B2000 3.0, in this order, on the
		// booked screen below.
		add(lines, "4000000000017", PorQuantityInputActivity.class, "12");
		add(lines, "4000000000024", PorQuantityInputActivity.class, "3");
		PorBookedDocActivity booked = Ui.book(lines, PorEditDocActivity.class, PorBookedDocActivity.class);

		// The highest DocNum in OPOR is taken as the order this test just booked.
		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OPOR");
		assertEquals(booked.getString(R.string.por_text_doc_num, String.valueOf(docNum)), booked.getTitle().toString());
		assertEquals("[A1000 12.0, B2000 3.0]", quantities(booked));
		// One string per order: the card code, then each line's item, quantity and open quantity
		// in LineNum order, so equal quantity and open quantity mean nothing on the line has been
		// received yet.
		assertEquals("V10000 A1000 12 12,B2000 3 3", Ui.query("SBO_SL", "select concat(max(d.CardCode), ' ', group_concat(l.ItemCode, ' ', round(l.Quantity), ' ',"
				+ " round(l.OpenQty) order by l.LineNum)) from OPOR d join POR1 l on l.DocEntry = d.DocEntry where d.DocNum = ?", docNum));
	}

	@Test
	public void purchaseRequestIsBookedThroughTheIntegrationFramework() throws Exception
	{
		// No Ui.useDemoSystem here; the company session comes from IfCompany.login instead of the
		// login screen.
		IfCompany.login();
		// The main menu is built directly, without going through the login screen.
		PrqLinesActivity lines = open(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), Module.PRQ, PrqLinesActivity.class);
		add(lines, "4000000000017", PrqQuantityInputActivity.class, "5");
		PrqBookedDocActivity booked = Ui.book(lines, PrqEditDocActivity.class, PrqBookedDocActivity.class);

		// The client returns a Number, so intValue formats the title's document number as a whole
		// number whatever numeric type comes back.
		Number docNum = B1IO.getSqlInputClient().query("select max(\"DocNum\") from OPRQ");
		assertEquals(booked.getString(R.string.prq_text_doc_num, String.valueOf(docNum.intValue())), booked.getTitle().toString());
		assertEquals("[A1000 5.0]", quantities(booked));
		// Identifiers are quoted and joined with ||, and the cast to int turns a quantity of 5
		// into "A1000 5".
		assertEquals("A1000 5", B1IO.getSqlInputClient().query("select group_concat(L.\"ItemCode\" || ' ' || cast(L.\"Quantity\" as int))"
				+ " from PRQ1 L inner join OPRQ D on D.\"DocEntry\" = L.\"DocEntry\" where D.\"DocNum\" = ?", docNum));
	}

	private static <A extends Activity> A open(MainMenuActivity menu, Module module, Class<A> type)
	{
		// Clicks the tile whose module equals the requested one, then waits for the activity of
		// the given type that the click starts.
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == module);
		return Ui.next(menu, type);
	}

	/** Scans the item's barcode and enters the quantity. */
	private static void add(AddLinesActivity<?, ?, ?, ?> lines, String barcode, Class<? extends Activity> inputType, String quantity)
	{
		lines.handleRawTextBarcode(barcode);
		// nextForResult, because the quantity screen returns the new line as an activity result.
		Activity input = Ui.nextForResult(lines, inputType);
		// Waits until no dialog is showing, so the quantity is typed into the input screen and not
		// behind a dialog.
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		Ui.type(input, R.id.quantityEditText, quantity);
		input.findViewById(R.id.finishButton).performClick();
		Ui.waitFor(input::isFinishing);
		// The finished input's request intent, result code and result data are passed to the lines
		// screen through receiveResult; the line is added only once this result arrives.
		shadowOf(lines).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	private static String quantities(Activity activity)
	{
		// Rows that are not Line objects are skipped, so only item lines reach the list.
		Adapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		List<String> rows = new ArrayList<>();
		// Each row becomes item code plus getQuantity, so a quantity of 12 prints as "A1000 12.0"
		// and the whole list as "[A1000 12.0, B2000 3.0]".
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Line)
				rows.add(((Line<?>) adapter.getItem(i)).item.code + " " + ((Line<?>) adapter.getItem(i)).getQuantity());
		return rows.toString();
	}
}
