/*
 * Runs production jobs through the screens and checks the database afterwards. Most tests start at
 * openOrders, which logs in to a company (SL unless another is given), taps a module's tile, opens
 * its document list and, when a number is given, clicks that production order; the caller then
 * names the next screen to wait for. Lines are added by barcode or by the lines screen's buttons,
 * booked through Ui.book or the edit screen, and read back with SQL over the document, its lines,
 * the production order and the batch or serial tables. Two tests take other paths: the carbon
 * receipt from a sales order, and a receipt with ingredients for company IF built after switching
 * the company's profile.
 */
package de.cyletix.wms.ui.ipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.carbon.ign.CarbonIgnBaseDocsActivity;
import de.cyletix.wms.ui.carbon.ign.CarbonIgnEditDocActivity;
import de.cyletix.wms.ui.carbon.ign.CarbonIgnLinesActivity;
import de.cyletix.wms.ui.ige.IgeQuantityInputActivity;
import de.cyletix.wms.ui.ign.IgnBookedDocActivity;
import de.cyletix.wms.ui.ign.IgnEditDocActivity;
import de.cyletix.wms.ui.ign.IgnEditLineActivity;
import de.cyletix.wms.ui.ign.IgnIngredientsActivity;
import de.cyletix.wms.ui.ign.IgnLinesActivity;
import de.cyletix.wms.ui.ign.IgnQuantityInputActivity;
import de.cyletix.wms.ui.ign.IgnSerialsActivity;
import de.cyletix.wms.ui.ipn.IpnBaseDocsActivity;
import de.cyletix.wms.ui.ipn.IpnBookedDocActivity;
import de.cyletix.wms.ui.ipn.IpnEditDocActivity;
import de.cyletix.wms.ui.ipn.IpnLinesActivity;
import de.cyletix.wms.ui.ipn.IpnQuantityInputActivity;
import de.cyletix.wms.ui.ipn.IpnReturnsActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.Fn;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The production jobs through the app's screens on the demo system's SQL + Service Layer companies:
 * components issued to a production order, its product received with a discard and a return, the
 * order closed, and the carbon receipt tied to a sales order; and a goods receipt with ingredients
 * booked for company IF through the Integration Framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductionFlowTest
{
	@Test
	public void componentsAreIssuedToTheOrder() throws Exception
	{
		IpeLinesActivity lines = Ui.next(openOrders(Module.IPE, "8014"), IpeLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		// Order 8014 lists component A1000 with 10 open and component B2000 with 5 open.
		assertEquals("[A1000 10.0, B2000 5.0]", Fn.map(Ui.shown(lines), (Line<?> l) -> l.item.code + " " + l.openQuantity).toString());

		lines.handleRawTextBarcode("4000000000017");
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "4");

		// This is B2000's barcode. The item needs a batch, so B-001 is picked before the quantity
		// is entered.
		lines.handleRawTextBarcode("4000000000024");
		input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		Ui.pickBatch(input, "B-001");
		Ui.enterQuantity(lines, input, "2");

		IpeBookedDocActivity booked = Ui.book(lines, IpeEditDocActivity.class, IpeBookedDocActivity.class);

		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OIGE");
		assertEquals(booked.getString(R.string.lines_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("A1000 4 202/14/0,B2000 2 202/14/1", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', l.BaseType, '/', l.BaseEntry, '/', l.BaseLine"
				+ " order by l.LineNum) from IGE1 l join OIGE d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		// The order's component lines now show 4 and 2 issued.
		assertEquals("4,2", Ui.query("SBO_SL", "select group_concat(round(IssuedQty) order by LineNum) from WOR1 where DocEntry = 14"));
		// The quantity left in warehouse 01 for the first batch of B2000 after 2 were issued.
		assertEquals(28, ((Number) Ui.query("SBO_SL", "select Quantity from OBTQ where ItemCode = 'B2000' and SysNumber = 1 and WhsCode = '01'")).intValue());
	}

	@Test
	public void productIsReceivedWithDiscardAndReturnAndTheOrderClosed() throws Exception
	{
		IpnLinesActivity<?> lines = Ui.next(openOrders(Module.IPN, "8015"), IpnLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		// The product P1400 is received with 3. The discard button then adds a second P1400 line
		// with 1.
		lines.handleRawTextBarcode("4000000014007");
		IpnQuantityInputActivity input = Ui.next(lines, IpnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "3");

		lines.findViewById(R.id.discardButton).performClick();
		input = Ui.next(lines, IpnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "1");

		// The top button lists the components issued to the order; A1000 is chosen and returned
		// with 2.
		lines.findViewById(R.id.topButton).performClick();
		IpnReturnsActivity returns = Ui.nextForResult(lines, IpnReturnsActivity.class);
		Ui.click(returns, (WorLine line) -> line.item.code.equals("A1000"));
		Ui.back(lines, returns);
		input = Ui.next(lines, IpnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "2");

		lines.findViewById(R.id.bottomButton).performClick();
		IpnEditDocActivity edit = Ui.next(lines, IpnEditDocActivity.class);
		Ui.loaded();
		((CheckBox) edit.findViewById(R.id.closeBaseDocCheckBox)).setChecked(true);
		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.ipn_edit_doc_prompt_close)));
		Ui.ok();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		Ui.ok();
		IpnBookedDocActivity booked = Ui.next(edit, IpnBookedDocActivity.class);

		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OIGN");
		assertEquals(booked.getString(R.string.lines_text_doc_num, docNum), booked.getTitle().toString());
		assertEquals("[P1400 3.0, P1400 1.0, A1000 2.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		// TranType is null on plain receipt lines, so coalesce shows it as C; the discard line is
		// stored as R.
		assertEquals("P1400 3 C,P1400 1 R,A1000 2 C", Ui.query("SBO_SL", "select group_concat(l.ItemCode, ' ', round(l.Quantity), ' ', coalesce(l.TranType, 'C')"
				+ " order by l.LineNum) from IGN1 l join OIGN d on d.DocEntry = l.DocEntry where d.DocNum = ?", docNum));
		assertEquals("L 3 1 6", Ui.query("SBO_SL", "select concat(w.Status, ' ', round(w.CmpltQty), ' ', round(w.RjctQty), ' ', round(l.IssuedQty))"
				+ " from OWOR w join WOR1 l on l.DocEntry = w.DocEntry and l.LineNum = 0 where w.DocEntry = 15"));
	}

	@Test
	public void orderIsClosedFromTheList() throws Exception
	{
		IpnBaseDocsActivity docs = openOrders(Module.IPN, null);
		ListView list = docs.findViewById(R.id.listView);
		// A one-element array lets the lambda store the row index of 8016; -1 means the list has
		// not loaded it yet.
		int[] position = { -1 };
		Ui.waitFor(() -> (position[0] = Fn.indexOf(Ui.shown(docs), (WorDoc doc) -> doc.docNum.equals("8016"))) != -1);
		// A long press on that row offers closing; after the prompt, the order's status must be L.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position[0], position[0]);
		Ui.option(docs.getString(R.string.wor_docs_opt_close));
		assertTrue(Ui.dialogText().contains(docs.getString(R.string.wor_docs_prompt_close)));
		Ui.ok();
		Ui.loaded();
		assertEquals("L", Ui.query("SBO_SL", "select Status from OWOR where DocEntry = 16"));
	}

	@Test
	public void carbonReceiptIsTiedToTheSalesOrder() throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("CARBON", "worker", "secret"), MainMenuActivity.class);
		// Company CARBON's tile for receipts against sales orders.
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.CARBON_IGN);
		CarbonIgnBaseDocsActivity orders = Ui.next(menu, CarbonIgnBaseDocsActivity.class);
		Ui.click(orders, (RdrDoc doc) -> doc.docNum.equals("1014"));
		CarbonIgnLinesActivity lines = Ui.next(orders, CarbonIgnLinesActivity.class);
		Ui.loaded();
		lines.handleRawTextBarcode("4000000000017");
		IgnQuantityInputActivity input = Ui.next(lines, IgnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "3");

		IgnBookedDocActivity booked = Ui.book(lines, CarbonIgnEditDocActivity.class, IgnBookedDocActivity.class);

		Object docNum = Ui.query("SBO_SL", "select max(DocNum) from OIGN");
		assertEquals(booked.getString(R.string.lines_text_doc_num, docNum), booked.getTitle().toString());
		// The receipt header stores the sales order's entry, 14 for order 1014, in
		// U_CMP_RDRDocEntry.
		assertEquals("14 A1000 3", Ui.query("SBO_SL", "select concat(d.U_CMP_RDRDocEntry, ' ', l.ItemCode, ' ', round(l.Quantity))"
				+ " from OIGN d join IGN1 l on l.DocEntry = d.DocEntry where d.DocNum = ?", docNum));
	}

	@Test
	public void receiptWithIngredientsIsBookedThroughTheIntegrationFramework() throws Exception
	{
		IfCompany.login();
		// Company IF as one of profile CHEESE, whose goods receipts take ingredients: the library gets its CHEESE branches.
		Settings.get().currentCompany.profile = Profile.CHEESE;
		// Profile.set applies the changed profile. The IO clients are then reset and initialized
		// again so they pick it up, and the await blocks until that has finished.
		Profile.set(Settings.get().currentCompany);
		B1IO.resetIoClients();
		Ui.await((done, failed) -> B1IO.in().initialize(false, () -> done.run(null), failed));
		IgnLinesActivity<?> lines = Robolectric.buildActivity(IgnLinesActivity.class).setup().get();
		// The lines screen opens the line editor at once, and the test takes that editor as the
		// next result activity.
		IgnEditLineActivity line = Ui.nextForResult(lines, IgnEditLineActivity.class);
		line.handleRawTextBarcode("4000000000017");
		// The item name appears only after the barcode lookup finishes; "Plain item" is A1000's
		// name.
		Ui.waitFor(() -> ((TextView) line.findViewById(R.id.itemNameEditText)).getText().toString().equals("Plain item"));
		Ui.type(line, R.id.quantityEditText, "5");

		line.findViewById(R.id.ingredientsButton).performClick();
		IgnIngredientsActivity ingredients = Ui.nextForResult(line, IgnIngredientsActivity.class);
		Ui.type(ingredients, R.id.itemCodeEditText, "Z5002");
		Ui.type(ingredients, R.id.batchNumberEditText, "C-002");
		// Item Z5002 with batch C-002 is added as a single ingredient.
		ingredients.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Ui.shown(ingredients).size() == 1);
		ingredients.findViewById(R.id.bottomButton).performClick();
		Ui.back(line, ingredients);
		line.findViewById(R.id.doneButton).performClick();
		Ui.back(lines, line);
		// The next line's editor opens; left without an item, it closes.
		IgnEditLineActivity next = Ui.nextForResult(lines, IgnEditLineActivity.class);
		next.findViewById(R.id.doneButton).performClick();
		Ui.back(lines, next);

		IgnBookedDocActivity booked = Ui.book(lines, IgnEditDocActivity.class, IgnBookedDocActivity.class);

		SqlClient sql = B1IO.getSqlInputClient();
		Number docNum = sql.query("select max(\"DocNum\") from OIGN");
		assertEquals(booked.getString(R.string.lines_text_doc_num, String.valueOf(docNum.intValue())), booked.getTitle().toString());
		// Ingredient rows of @CMP_IGN_INGR are joined to the receipt by document entry and line
		// number.
		assertEquals("A1000 5 Z5002 C-002", sql.query("select L.\"ItemCode\" || ' ' || cast(L.\"Quantity\" as int) || ' ' || I.\"U_ItemCode\" || ' ' || I.\"U_BatchNum\""
				+ " from OIGN D inner join IGN1 L on L.\"DocEntry\" = D.\"DocEntry\" inner join \"@CMP_IGN_INGR\" I on I.\"DocEntry\" = D.\"DocEntry\""
				+ " and I.\"LineNum\" = L.\"LineNum\" where D.\"DocNum\" = " + docNum.intValue()));
	}

	@Test
	public void issuingMoreThanIsOpenIsRefused() throws Exception
	{
		IpeLinesActivity lines = Ui.next(openOrders(Module.IPE, "8014"), IpeLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		// The device option "no over quantity", as ticked in the options.
		Options.opts.noOverQuantity = true;
		lines.handleRawTextBarcode("4000000000017");
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		// 11 is one more than A1000's 10 open. The screen must refuse the quantity and stay open.
		Ui.type(input, R.id.quantityEditText, "11");
		input.findViewById(R.id.finishButton).performClick();
		assertTrue(Ui.dialogText().contains(input.getString(R.string.error_no_over_quantity)));
		assertTrue(!input.isFinishing());
	}

	@Test
	public void returnWithNothingIssuedIsRefused() throws Exception
	{
		IpnLinesActivity<?> lines = Ui.next(openOrders(Module.IPN, "8016"), IpnLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		lines.findViewById(R.id.topButton).performClick();
		IpnReturnsActivity returns = Ui.nextForResult(lines, IpnReturnsActivity.class);
		// Order 8016 has nothing issued, so the returns screen shows an alert and finishes after
		// OK.
		assertTrue(Ui.dialogText().contains(returns.getString(R.string.ipn_returns_alert_no_items)));
		Ui.ok();
		Ui.waitFor(returns::isFinishing);
	}

	@Test
	public void gsvtOrdersAreFilteredByTheirDepartment() throws Exception
	{
		IpnBaseDocsActivity docs = openOrders("GSVT", Module.IPN, null);
		Spinner<String> departments = docs.findViewById(R.id.departmentSpinner);
		// The orders and the department list load separately, so the test waits for both.
		Ui.waitFor(() -> !Ui.shown(docs).isEmpty() && departments.getItems() != null);
		// "Alle" must come first, with the orders' departments after it.
		assertEquals("Alle", departments.getItems().get(0));
		assertEquals(Set.of("Alle", "Montage", "Lackierung"), new HashSet<>(departments.getItems()));
		// Selecting Lackierung leaves only order 8016, and the rendered row shows that department
		// as well.
		departments.setSelectedItem("Lackierung");
		Ui.waitFor(() -> Fn.map(Ui.shown(docs), (WorDoc doc) -> doc.docNum + " " + doc.gsvtDepartment).toString().equals("[8016 Lackierung]"));
		ListView list = docs.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lackierung", ((TextView) row.findViewById(R.id.departmentTextView)).getText().toString());
	}

	@Test
	public void gsvtReceiptBooksSerialsGeneratedFromTheHighestNumber() throws Exception
	{
		IpnLinesActivity<?> lines = Ui.next(openOrders("GSVT", Module.IPN, "5210"), IpnLinesActivity.class);
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		// Clicking the S5100 line opens its options, where the serials option is chosen.
		Ui.click(lines, (IgnLine line) -> line.item.code.equals("S5100"));
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_serials));
		IgnSerialsActivity serials = Ui.nextForResult(lines, IgnSerialsActivity.class);
		Ui.loaded();
		// The item's serials are 8, 310 and X-1: as text, 8 would be the highest.
		serials.findViewById(R.id.generateSerialButton).performClick();
		// Generation starts from the numeric highest, 310, giving 311. Once 311 is in the list,
		// generating again gives 312, so serials already added on screen count as well.
		Ui.waitFor(() -> Ui.text(serials, R.id.serialNumberEditText).equals("311"));
		serials.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Ui.shown(serials).size() == 1);
		serials.findViewById(R.id.generateSerialButton).performClick();
		assertEquals("312", Ui.text(serials, R.id.serialNumberEditText));
		serials.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Ui.shown(serials).size() == 2);
		serials.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, serials);

		Ui.book(lines, IpnEditDocActivity.class, IpnBookedDocActivity.class);
		// Joins the receipt lines with base entry 521 to their transaction log and serial numbers;
		// both generated serials must be booked.
		assertEquals("311,312", Ui.query("SBO_GSVT", "select group_concat(s.DistNumber order by s.DistNumber) from IGN1 l"
				+ " join OITL t on t.DocType = 59 and t.DocEntry = l.DocEntry and t.DocLine = l.LineNum join ITL1 i on i.LogEntry = t.LogEntry"
				+ " join OSRN s on s.AbsEntry = i.MdAbsEntry where l.BaseType = 202 and l.BaseEntry = 521"));
	}

	/** Logs in to company SL of the demo system and opens the tile's list of production orders at the one numbered docNum. */
	private static <A extends Activity> A openOrders(Module module, String docNum) throws Exception
	{
		return openOrders("SL", module, docNum);
	}

	private static <A extends Activity> A openOrders(String company, Module module, String docNum) throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login(company, "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == module);
		// The cast is unchecked because the class comes from module.activityClass at run time, so
		// the caller's type must match it.
		@SuppressWarnings("unchecked")
		A docs = (A) Ui.next(menu, module.activityClass);
		// Without a number, the list screen itself is returned for tests that act on the list.
		if (docNum != null)
			Ui.click(docs, (WorDoc doc) -> doc.docNum.equals(docNum));
		return docs;
	}
}
