/*
 * Books goods receipts for company IF without the lines screens. IfCompany.login runs before each
 * test, line builds a receipt line from an item read through B1IO, and book opens the booking
 * screen with those lines in its intent and commits. Results are read back with SQL through B1IO's
 * SQL input client, most of them for the newest receipt through LAST_DOC. The tests cover a stored
 * two-line receipt with a batch, a receipt the ERP refuses (the error is shown and no receipt is
 * stored), and the serial generator of company GSVT.
 */
package de.cyletix.wms.ui.ign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Goods receipts booked for company IF through the Integration Framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IgnIfBookingTest
{
	/**
	 * Placed inside the queries so each one reads the receipt with the highest DocEntry, which is
	 * the one just booked.
	 */
	private static final String LAST_DOC = "(select max(\"DocEntry\") from OIGN)";

	@Before
	public void login() throws Exception
	{
		IfCompany.login();
	}

	private static IgnLine line(String itemCode) throws Exception
	{
		// Ui.await turns the callback lookup into a return value, so line either returns a filled
		// line or fails the test.
		Item item = Ui.await((found, failed) -> B1IO.in().getItem(itemCode, found, failed));
		IgnLine line = new IgnLine();
		line.item = item;
		line.itemName = item.name;
		line.unit = item.unitStock;
		// Every line built here uses warehouse 01.
		line.warehouse = B1IO.in().getWarehouse("01");
		return line;
	}

	/** Opens the booking screen with the lines and books them. */
	private static IgnEditDocActivity book(List<IgnLine> lines)
	{
		IgnEditDocActivity edit = Robolectric.buildActivity(IgnEditDocActivity.class,
				new IntentEncoder(App.app, IgnEditDocActivity.class).put(EditDocActivity.LINES, lines).finish()).setup().get();
		// The screen may show a loading dialog first. The commit click waits until no dialog is
		// showing, so it does not land while the screen is still loading.
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		edit.findViewById(R.id.commitButton).performClick();
		return edit;
	}

	@Test
	public void receiptOfTwoLinesIsStoredAndShowsItsNumber() throws Exception
	{
		IgnLine plain = line("A1000");
		plain.setQuantity(5);
		IgnLine batched = line("B2000");
		Batch batch = new Batch();
		batch.item = batched.item;
		batch.warehouse = batched.warehouse;
		batch.unit = batched.item.unitStock;
		batch.batchNumber = "B-IF-1";
		// The batch carries the line's full 7, as the stored "B2000 7" confirms.
		batch.setAssignedQuantity(7);
		batched.batches.add(batch);

		IgnEditDocActivity edit = book(List.of(plain, batched));
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IgnBookedDocActivity booked = Ui.next(edit, IgnBookedDocActivity.class);

		SqlClient sql = B1IO.getSqlInputClient();
		// intValue turns the result into an integer text for the title, whatever numeric type the
		// query returns.
		Number docNum = sql.query("select \"DocNum\" from OIGN where \"DocEntry\" = " + LAST_DOC);
		assertEquals(edit.getString(R.string.lines_text_doc_num, String.valueOf(docNum.intValue())), booked.getTitle().toString());
		// The separator ', ' joins the lines in LineNum order, giving "A1000 5, B2000 7".
		assertEquals("A1000 5, B2000 7", sql.query("select group_concat(\"ItemCode\" || ' ' || cast(\"Quantity\" as int) order by \"LineNum\" separator ', ')"
				+ " from IGN1 where \"DocEntry\" = " + LAST_DOC));
		assertEquals("B-IF-1", sql.query("select B.\"DistNumber\" from OITL T inner join ITL1 I on I.\"LogEntry\" = T.\"LogEntry\""
				+ " inner join OBTN B on B.\"AbsEntry\" = I.\"MdAbsEntry\" where T.\"DocType\" = 59 and T.\"DocEntry\" = " + LAST_DOC));
	}

	@Test
	public void refusalOfTheErpShowsAsErrorMessage() throws Exception
	{
		// Counted first, so the end of the test can show that the refused booking added no
		// receipt.
		Number before = B1IO.getSqlInputClient().query("select count(*) from OIGN");

		book(List.of(line("B2000")));

		String text = Ui.dialogText();
		assertTrue(text, text.contains("Item 'B2000' needs batches in line 0") && text.contains("B1IFErrorException"));
		assertEquals(before.intValue(), ((Number) B1IO.getSqlInputClient().query("select count(*) from OIGN")).intValue());
	}

	@Test
	public void generatedSerialContinuesFromTheItemsHighestSerial() throws Exception
	{
		Ui.useDemoSystem();
		Ui.next(Ui.login("GSVT", "worker", "secret"), MainMenuActivity.class);
		// The serial numbers of a receipt line of the item, as the line's options open them.
		IgnLine line = line("S5000");
		IgnSerialsActivity serials = Robolectric.buildActivity(IgnSerialsActivity.class, new IntentEncoder(App.app, IgnSerialsActivity.class)
				.put("line", line).put("unit", line.unit).finish()).setup().get();
		Ui.loaded();
		// The generated number reaches the serial field asynchronously, so the test waits until
		// the field reads 101.
		serials.findViewById(R.id.generateSerialButton).performClick();
		// The item's serials are 99 and 100; as text, 99 would be the highest.
		Ui.waitFor(() -> Ui.text(serials, R.id.serialNumberEditText).equals("101"));
	}
}
