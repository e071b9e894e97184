/*
 * Drives the delivery module through its activities under Robolectric, then checks both the
 * screens and the rows that booking wrote, queried back as SQL. Most tests start with openDln,
 * which logs in, can switch packaging on in the options and opens the delivery tile. The test that
 * books through the integration framework logs in with IfCompany instead and resets the static
 * packaging option itself. Options, the GLN in OADM and the package types in OPKG are shared
 * state, so tests that change the last two restore them in finally blocks.
 */
package de.cyletix.wms.ui.dln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnPackUnit;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.CustomersActivity;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.base.OptionsActivity;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Sscc;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Deliveries through the app's screens: sales order lines of a customer delivered, packed into
 * packages (one with an SSCC drawn from the GLN and the sequence) and booked through the Service
 * Layer stand-in, read back in the booked document and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnFlowTest
{
	@Test
	public void ssccIsExtensionDigitPrefixSerialAndCheckDigit()
	{
		// The expected value reads as extension digit 1, prefix 0614141, serial digits 123456789
		// and check digit 7.
		assertEquals("106141411234567897", Sscc.generate("0614141", 1123456789));
		// Short serials are padded with zeros, long ones keep their last digits.
		assertEquals("040000010000000425", Sscc.generate("4000001", 42));
		// A nine-digit prefix leaves seven serial digits: 340000042 keeps 0000042, behind
		// extension digit 4 and prefix 400000100, with check digit 3.
		assertEquals("440000010000000423", Sscc.generate("400000100", 340000042));
	}

	@Test
	public void orderLinesArePackedBookedAndReadBack() throws Exception
	{
		// Packaging is switched on here, because the packages screen below only appears with it.
		DlnBaseDocsActivity docs = openDln(true);

		// Filtering by customer goes through the customer list, which returns its choice to this
		// screen as an activity result.
		docs.findViewById(R.id.filterSelectionButton).performClick();
		CustomersActivity customers = Ui.nextForResult(docs, CustomersActivity.class);
		Ui.click(customers, (BusinessPartner bp) -> bp.code.equals("C20000"));
		Ui.back(docs, customers);
		// The customer's open orders and invoices, among them the seeded order and invoice.
		Ui.waitFor(() -> {
			List<RdrDoc> open = Ui.shown(docs);
			return Fn.map(open, d -> d.docNum).containsAll(List.of("5091", "5092"))
					&& open.stream().allMatch(d -> d.businessPartner.code.equals("C20000"));
		});
		Ui.click(docs, (RdrDoc d) -> d.docNum.equals("5091"));
		DlnLinesActivity lines = Ui.next(docs, DlnLinesActivity.class);
		Ui.waitFor(() -> Ui.shown(lines).size() == 2);
		// Scanning an item's barcode on the lines screen opens the quantity input for that item.
		lines.handleRawTextBarcode("4000000000017");
		DlnQuantityInputActivity input = Ui.next(lines, DlnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "5");

		lines.handleRawTextBarcode("4000000000024");
		input = Ui.next(lines, DlnQuantityInputActivity.class);
		Ui.loaded();
		// This item is batch-managed, so a batch has to be picked before its quantity is entered.
		Ui.pickBatch(input, "B-001");
		Ui.enterQuantity(lines, input, "4");

		lines.findViewById(R.id.bottomButton).performClick();
		DlnEditDocActivity edit = Ui.next(lines, DlnEditDocActivity.class);
		Ui.loaded();
		// With packaging on, the document screen starts the packages screen for a result.
		DlnPackagesActivity packages = Ui.nextForResult(edit, DlnPackagesActivity.class);
		Ui.loaded();

		// A pallet (its type needs an SSCC) with the batch item, then a box with the plain item.
		packages.findViewById(R.id.topButton).performClick();
		Ui.option("Pallet");
		DlnPackageLinesActivity pallet = Ui.nextForResult(packages, DlnPackageLinesActivity.class);
		pack(pallet, "B2000", "4");
		Ui.back(packages, pallet);
		// The plain item is still unpacked: finishing asks first, and cancelling stays.
		packages.findViewById(R.id.bottomButton).performClick();
		// Only two of the order's items are packed so far, which triggers the incomplete-packing
		// warning.
		assertTrue(Ui.dialogText().contains(packages.getString(R.string.dln_packages_alert_incomplete_packing)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// After the negative button, the packages screen stays open.
		assertFalse(packages.isFinishing());
		packages.findViewById(R.id.topButton).performClick();
		Ui.option("Box");
		DlnPackageLinesActivity box = Ui.nextForResult(packages, DlnPackageLinesActivity.class);
		pack(box, "A1000", "5");
		Ui.back(packages, box);
		// Package 2 is the box, which gets a weight of 2.5 through the option dialog.
		Ui.click(packages, (DlnPackage p) -> p.number == 2);
		Ui.option(packages.getString(R.string.dln_packages_dialog_option_weight));
		EditText weight = ShadowDialog.getLatestDialog().findViewById(R.id.quantityEditText);
		weight.setText("2.5");
		Ui.ok();
		List<DlnPackage> packed = Ui.shown(packages);
		// The plain item has no batch, so its line shows a null batch number.
		assertEquals("[[B2000 B-001 4.0], [A1000 null 5.0]]", Fn.map(packed, p -> Fn.map(p.lines, l -> l.item.code + " " + l.batchNumber + " " + l.quantity)).toString());
		String sscc = packed.get(0).sscc;
		// The pallet's SSCC must match the GLN combined with the highest sequence drawn in the
		// SSCC table.
		assertEquals(Sscc.generate("4000001", ((Number) Ui.query("SBO_SL", "select max(`U_Seq`) from `@CWMS_SSCC`")).intValue()), sscc);
		packages.findViewById(R.id.bottomButton).performClick();
		Ui.back(edit, packages);

		edit.findViewById(R.id.commitButton).performClick();
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		Ui.ok();
		DlnBookedDocActivity booked = Ui.next(edit, DlnBookedDocActivity.class);
		Ui.loaded();

		// The booked document is taken to be the one with the highest DocNum.
		Object docNum = Ui.query("SBO_SL", "select max(`DocNum`) from ODLN");
		assertEquals(booked.getString(R.string.dln_text_doc_num, docNum.toString()), booked.getTitle().toString());
		assertEquals("[A1000 5.0, B2000 4.0]", Fn.map(Ui.shown(booked), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
		String last = "(select max(`DocEntry`) from ODLN)";
		assertEquals("A1000 5 509/0,B2000 4 509/1", Ui.query("SBO_SL", "select group_concat(`ItemCode`, ' ', round(`Quantity`), ' ', `BaseEntry`, '/', `BaseLine`"
				+ " order by `LineNum`) from DLN1 where `DocEntry` = " + last));
		// After the delivery, 3 stays open on the order's first line and nothing on its second.
		assertEquals("3,0", Ui.query("SBO_SL", "select group_concat(round(`OpenQty`) order by `LineNum`) from RDR1 where `DocEntry` = 509"));
		// Only the pallet carries an SSCC and only the box a weight, stored as 2500 for the 2.5
		// entered.
		assertEquals("1 Pallet " + sscc + " null,2 Box null 2500", Ui.query("SBO_SL", "select group_concat(`PackageNum`, ' ', `PackageTyp`, ' ',"
				+ " coalesce(`U_CWMS_SSCC`, 'null'), ' ', coalesce(`U_CWMS_Weight`, 'null') order by `PackageNum`) from DLN7 where `DocEntry` = " + last));
		// Package contents are written per package number, with batch, into the user table keyed
		// by the delivery's DocEntry.
		assertEquals("1 B2000 B-001 4,2 A1000 null 5", Ui.query("SBO_SL", "select group_concat(`U_PackageNum`, ' ', `U_ItemCode`, ' ', coalesce(`U_BatchNumber`, 'null'),"
				+ " ' ', round(`U_Quantity`) order by `U_PackageNum`) from `@CWMS_PACK_BSN` where `U_DocEntry` = " + last));

		// Back on the base documents screen, its menu opens the history.
		DlnBaseDocsActivity again = Robolectric.buildActivity(DlnBaseDocsActivity.class).setup().get();
		// A fresh base documents screen opens the history through its options menu.
		shadowOf(again).clickMenuItem(R.id.option_history);
		DlnHistoryActivity history = Ui.next(again, DlnHistoryActivity.class);
		// The history entry is found by the same DocNum the booked screen showed.
		Ui.click(history, (DlnDoc d) -> d.docNum.equals(docNum.toString()));
		DlnBookedDocActivity read = Ui.next(history, DlnBookedDocActivity.class);
		Ui.waitFor(() -> Ui.shown(read).size() == 2);
		assertEquals("[A1000 5.0, B2000 4.0]", Fn.map(Ui.shown(read), (Line<?> l) -> l.item.code + " " + l.getQuantity()).toString());
	}

	@Test
	public void invoiceIsDeliveredThroughTheIntegrationFramework() throws Exception
	{
		// Logging in with IfCompany replaces the Ui.login step that openDln uses.
		IfCompany.login();
		// Packaging stays off, whatever an earlier test of this class chose in the options.
		Options.opts.dlnPackaging = false;
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.DLN);
		DlnBaseDocsActivity docs = Ui.next(menu, DlnBaseDocsActivity.class);
		// The invoice is picked by type as well as number, since orders and invoices share the
		// list.
		Ui.click(docs, (RdrDoc d) -> d instanceof InvDoc && d.docNum.equals("5092"));
		DlnLinesActivity lines = Ui.next(docs, DlnLinesActivity.class);
		Ui.waitFor(() -> Ui.shown(lines).size() == 1);
		lines.handleRawTextBarcode("4000000000017");
		DlnQuantityInputActivity input = Ui.next(lines, DlnQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "3");
		// Ui.book goes on from the lines screen through the document screen to the booked
		// document.
		DlnBookedDocActivity booked = Ui.book(lines, DlnEditDocActivity.class, DlnBookedDocActivity.class);

		// This client queries with double-quoted identifiers and || concatenation, unlike the
		// backtick queries against SBO_SL.
		SqlClient sql = B1IO.getSqlInputClient();
		String last = "(select max(\"DocEntry\") from ODLN)";
		Number docNum = sql.query("select \"DocNum\" from ODLN where \"DocEntry\" = " + last);
		assertEquals(booked.getString(R.string.dln_text_doc_num, String.valueOf(docNum.intValue())), booked.getTitle().toString());
		assertEquals("A1000 3 13/509/0", sql.query("select \"ItemCode\" || ' ' || cast(\"Quantity\" as int) || ' ' || \"BaseType\" || '/' || \"BaseEntry\""
				+ " || '/' || \"BaseLine\" from DLN1 where \"DocEntry\" = " + last));
		// After the delivery, the invoice's DocStatus is C.
		assertEquals("C", sql.query("select \"DocStatus\" from OINV where \"DocEntry\" = 509"));
	}

	@Test
	public void packageNeedingAnSsccWithoutGlnDrawsNoSequence() throws Exception
	{
		openDln(true);
		// The count of drawn sequences is saved first, to prove that the failed pallet adds none.
		Object drawn = Ui.query("SBO_SL", "select count(*) from `@CWMS_SSCC`");
		// Emptying the company's GLN makes generating an SSCC impossible.
		Ui.update("SBO_SL", "update OADM set `GlblLocNum` = ''");
		try {
			DlnPackagesActivity packages = addPallet();
			assertTrue(Ui.dialogText().contains("Missing GLN number"));
			// An unchanged count shows that no sequence was drawn for the pallet.
			assertEquals(drawn, Ui.query("SBO_SL", "select count(*) from `@CWMS_SSCC`"));
			assertTrue(Ui.shown(packages).isEmpty());
		} finally {
			// The GLN is restored even on failure, because later tests build SSCCs from 4000001.
			Ui.update("SBO_SL", "update OADM set `GlblLocNum` = '4000001'");
		}
	}

	@Test
	public void onlyPackageTypeIsOfferedAndItsPackageGetsAnSscc() throws Exception
	{
		openDln(true);
		// Without the Box row, Pallet is the only package type left.
		Ui.update("SBO_SL", "delete from OPKG where `PkgType` = 'Box'");
		try {
			DlnPackagesActivity packages = addPallet();
			DlnPackageLinesActivity lines = Ui.nextForResult(packages, DlnPackageLinesActivity.class);
			// The pallet is confirmed without lines, so the packing slip keeps only its header.
			lines.findViewById(R.id.bottomButton).performClick();
			Ui.back(packages, lines);
			DlnPackage pallet = Ui.<DlnPackage>shown(packages).get(0);
			assertEquals("Pallet", pallet.type.name);
			// The sole package still gets an SSCC from the latest drawn sequence.
			assertEquals(Sscc.generate("4000001", ((Number) Ui.query("SBO_SL", "select max(`U_Seq`) from `@CWMS_SSCC`")).intValue()), pallet.sscc);
		} finally {
			// As the user would delete the saved packing slip that the package left.
			ExternalStorage.get().deletePackList();
			// The Box type row is put back with the values the other tests rely on.
			Ui.update("SBO_SL", "insert into OPKG values (1, 'Box', 'N')");
		}
	}

	@Test
	public void unknownScannedDocumentNumberIsNotFound() throws Exception
	{
		DlnBaseDocsActivity docs = openDln(false);
		Ui.waitFor(() -> !Ui.shown(docs).isEmpty());
		// Document numbers are scanned on the base documents screen as raw text.
		docs.handleRawTextBarcode("999999");
		// No document or item barcode has the number: the shown filter takes it and lists no document.
		// The filter applies half a second after its last change.
		Ui.waitWhileTimePasses(() -> Ui.shown(docs).isEmpty());
		// The scanned number ends up as the filter text.
		assertEquals("999999", ((EditText) docs.findViewById(R.id.filterEditText)).getText().toString());
	}

	/** Adds the remaining pack unit of the item to the package, with the quantity, and confirms it. */
	private static void pack(DlnPackageLinesActivity lines, String itemCode, String quantity)
	{
		// The top button lists the pack units that are not packed yet, and the chosen one opens a
		// quantity dialog.
		lines.findViewById(R.id.topButton).performClick();
		DlnRemainingPackUnitsActivity units = Ui.nextForResult(lines, DlnRemainingPackUnitsActivity.class);
		Ui.click(units, (DlnPackUnit u) -> u.item.code.equals(itemCode));
		Ui.back(lines, units);
		EditText qty = ShadowDialog.getLatestDialog().findViewById(R.id.quantityEditText);
		qty.setText(quantity);
		Ui.ok();
		// The bottom button confirms the package and returns to the packages screen.
		lines.findViewById(R.id.bottomButton).performClick();
	}

	/** Opens the packages screen of a delivery without lines, as its document screen does, and adds a pallet. */
	private static DlnPackagesActivity addPallet()
	{
		// The packages screen is started directly with an empty line list and an empty packing
		// slip, so it opens with no packages.
		DlnPackagesActivity packages = Robolectric.buildActivity(DlnPackagesActivity.class, new IntentEncoder(App.app, DlnPackagesActivity.class)
				.put(DlnPackagesActivity.LINES, List.<DlnLine>of()).put(DlnPackagesActivity.PACKING_SLIP, new DlnPackingSlip()).finish()).setup().get();
		Ui.loaded();
		packages.findViewById(R.id.topButton).performClick();
		// Choosing Pallet is what draws an SSCC, or shows the missing-GLN alert.
		Ui.option("Pallet");
		return packages;
	}

	/** Logs in to company SL, switches packaging on in the options if asked, and opens the DLN tile. */
	private static DlnBaseDocsActivity openDln(boolean packaging) throws Exception
	{
		// Each login starts from the demo system.
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		if (packaging) {
			shadowOf(menu).clickMenuItem(R.id.option_options);
			OptionsActivity options = Ui.next(menu, OptionsActivity.class);
			// All three checkboxes are set: packaging itself, SSCC generation and batches in
			// packages.
			for (int id : new int[] { R.id.dlnPackagingCheckBox, R.id.dlnPackagingSsccGenCheckBox, R.id.dlnPackagingBatchesCheckBox })
				((CheckBox) options.findViewById(id)).setChecked(true);
			options.findViewById(R.id.saveButton).performClick();
			// Saving logs out to the login screen.
			Ui.waitFor(() -> shadowOf(options).getNextStartedActivity() != null);
			// The second login opens a main menu that works with the saved options.
			menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		}
		// The delivery tile is picked by its module rather than by its position in the grid.
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.DLN);
		return Ui.next(menu, DlnBaseDocsActivity.class);
	}
}
