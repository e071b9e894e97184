/*
 * Counts inventory counting documents through the app's screens and checks what reaches the
 * database of company SL, or of company IF in one test. Each test moves from the document list to
 * a lines screen and counts there by scan, in the batch screen or in the serial screen. It then
 * saves with the bottom button and two prompts, and compares the shown counts with SQL over INC1,
 * INC2, INC3 and the attachment tables. Shared helpers open a document by number and counter name,
 * scan and enter a quantity, render the shown counts as text, take a photo by returning a fake
 * camera result, and answer a prompt after checking its text.
 */
package de.cyletix.wms.ui.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.storage.CacheStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.util.Fn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
		// Document 9001 has four lines, with A1000 twice. Before counting, only B2000 shows a
		// quantity: 32.
		assertEquals("[A1000 0.0, B2000 32.0, S3000 0.0, A1000 0.0]", counts(lines));

		// The plain item by quantity: its barcode is scanned.
		count(lines, "4000000000017", "5");

		// The batch item by batch: one batch more, and a counted batch edited.
		Ui.click(lines, (IncLine l) -> l.item.code.equals("B2000"));
		IncBatchesActivity batches = Ui.nextForResult(lines, IncBatchesActivity.class);
		Ui.type(batches, R.id.batchNumberEditText, "B-002");
		Ui.type(batches, R.id.quantityEditText, "4");
		// Adding B-002 with 4 makes three batches in the list, so waiting for size 3 marks the end
		// of the add.
		batches.findViewById(R.id.topButton).performClick();
		Ui.waitFor(() -> Ui.shown(batches).size() == 3);
		// Two batches made up the 32 before: B-001 with 30 and B-NEW with 2. Adding B-002 with 4
		// and raising B-NEW to 3 gives 30 + 4 + 3 = 37, the rows stored in INC2 below.
		Ui.click(batches, (Batch b) -> b.batchNumber.equals("B-NEW"));
		Ui.option(batches.getString(R.string.line_batches_dialog_opt_edit_batch));
		IncEditBatchActivity editBatch = Ui.nextForResult(batches, IncEditBatchActivity.class);
		Ui.type(editBatch, R.id.quantityEditText, "3");
		editBatch.findViewById(R.id.doneButton).performClick();
		Ui.back(batches, editBatch);
		// The bottom button closes the batches screen with its result, and the lines screen
		// applies that result on going back.
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, batches);

		// The serial item by serials.
		Ui.click(lines, (IncLine l) -> l.item.code.equals("S3000"));
		IncSerialsActivity serials = Ui.nextForResult(lines, IncSerialsActivity.class);
		for (String serial : new String[] { "SN-0001", "SN-0009" }) {
			Ui.type(serials, R.id.serialNumberEditText, serial);
			serials.findViewById(R.id.topButton).performClick();
			// Each serial is waited for in the list before the next one is typed, so the two adds
			// do not overlap; the line then counts 2.
			Ui.waitFor(() -> Fn.exists(Ui.shown(serials), (Serial s) -> s.serialNumber.equals(serial)));
		}
		serials.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, serials);
		String counted = "[A1000 5.0, B2000 37.0, S3000 2.0, A1000 0.0]";
		assertEquals(counted, counts(lines));

		// Left and reopened: the counts are kept on the device.
		lines.finish();
		docs = openInc();
		lines = open(docs, "9001", null);
		assertEquals(counted, counts(lines));

		// Saved with a photo.
		shadowOf(lines).clickMenuItem(R.id.option_add_attachments);
		AttachmentsActivity attachments = Ui.nextForResult(lines, AttachmentsActivity.class);
		photo(attachments);
		attachments.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, attachments);
		lines.findViewById(R.id.bottomButton).performClick();
		// Saving first asks for confirmation and then reports the transfer, so both dialogs are
		// answered in that order.
		confirm(lines, R.string.inc_lines_prompt_commit);
		confirm(lines, R.string.alert_transfer_done);
		Ui.loaded();

		assertEquals(counted, counts(lines));
		// coalesce takes the count in the unit of measure where one is set, and the stock count
		// otherwise. DocEntry 1 is the entry read back for document 9001.
		assertEquals("0 5 Y,1 37 Y,2 2 Y,3 0 N", Ui.query("SBO_SL", "select group_concat(LineNum, ' ', round(coalesce(UomCntQty, CountQty)), ' ', Counted"
				+ " order by LineNum) from INC1 where DocEntry = 1"));
		assertEquals("B-001 30,B-002 4,B-NEW 3", Ui.query("SBO_SL", "select group_concat(DistNumber, ' ', round(Quantity) order by DistNumber)"
				+ " from INC2 where DocEntry = 1"));
		assertEquals("SN-0001,SN-0009", Ui.query("SBO_SL", "select group_concat(DistNumber order by DistNumber) from INC3 where DocEntry = 1"));
		// The photo is sent beside the commit and may land after it.
		Ui.waitFor(() -> {
			try {
				return ((Number) Ui.query("SBO_SL", "select count(*) from ATC1 A join OINC D on D.AtcEntry = A.AbsEntry where D.DocEntry = 1")).longValue() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void teamAndIndividualCountersSaveTheirCountsBesideTheOtherCounters() throws Exception
	{
		IncDocsActivity docs = openInc();
		// Five rows: document 9001 without a counter, and 9002 and 9003 each listed once for
		// manager and once for Max Worker.
		Ui.waitFor(() -> Ui.shown(docs).size() == 5);
		assertEquals("[9001 null, 9002 manager, 9002 Max Worker, 9003 manager, 9003 Max Worker]",
				Fn.map(Ui.shown(docs), (IncDoc d) -> d.docNum + " " + d.counterName).toString());
		// Opened as counter manager, the document shows only one line, A1000.
		IncLinesActivity lines = open(docs, "9002", "manager");
		assertEquals("[A1000 0.0]", counts(lines));

		count(lines, "4000000000017", "7");
		lines.findViewById(R.id.bottomButton).performClick();
		confirm(lines, R.string.inc_lines_prompt_commit);
		confirm(lines, R.string.alert_transfer_done);
		Ui.loaded();

		assertEquals("[A1000 7.0]", counts(lines));
		assertEquals("0 7 Y ctUser 1,1 0 Y ctEmployee 1", Ui.query("SBO_SL", "select group_concat(LineNum, ' ', round(coalesce(UomCntQty, CountQty)), ' ', Counted,"
				+ " ' ', CounterTyp, ' ', CounterID order by LineNum) from INC1 where DocEntry = 2"));

		// An individual counter counts a batch the same way.
		lines.finish();
		Ui.back(docs, lines);
		lines = open(docs, "9003", "Max Worker");
		Ui.click(lines, (IncLine l) -> l.item.code.equals("B2000"));
		IncBatchesActivity batches = Ui.nextForResult(lines, IncBatchesActivity.class);
		Ui.type(batches, R.id.batchNumberEditText, "B-001");
		Ui.type(batches, R.id.quantityEditText, "3");
		batches.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, batches);
		lines.findViewById(R.id.bottomButton).performClick();
		confirm(lines, R.string.inc_lines_prompt_commit);
		confirm(lines, R.string.alert_transfer_done);
		Ui.loaded();

		assertEquals("[B2000 3.0]", counts(lines));
		assertEquals("0 0 ctUser,1 3 ctEmployee", Ui.query("SBO_SL", "select group_concat(LineNum, ' ', round(coalesce(UomCntQty, CountQty)), ' ', CounterTyp"
				+ " order by LineNum) from INC1 where DocEntry = 3"));
		assertEquals("1 B-001 3", Ui.query("SBO_SL", "select group_concat(LineNum, ' ', DistNumber, ' ', round(Quantity)) from INC2 where DocEntry = 3"));
	}

	@Test
	public void itemScannedAfterEveryLineIsDeletedGetsALine() throws Exception
	{
		IncLinesActivity lines = open(openInc(), "9002", "manager");
		ListView list = lines.findViewById(R.id.listView);
		// A long press on the first row opens the line options, and the delete option is then
		// confirmed with OK.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Ui.option(lines.getString(R.string.add_lines_dialog_opt_line_delete));
		Ui.ok();
		assertTrue(Ui.shown(lines).isEmpty());

		// Once the list is empty, the scan must create a new line instead of matching an existing
		// one.
		count(lines, "4000000000017", "7");
		assertEquals("[A1000 7.0]", counts(lines));
	}

	@Test
	public void countWithPhotoOfTheIntegrationFrameworkCompanyReachesItsStandIn() throws Exception
	{
		IfCompany.login();
		// The documents screen is built directly because IfCompany.login has already logged in;
		// openInc would log in to company SL instead.
		IncDocsActivity docs = Robolectric.buildActivity(IncDocsActivity.class).setup().get();
		IncLinesActivity lines = open(docs, "9001", null);

		count(lines, "4000000000017", "6");
		shadowOf(lines).clickMenuItem(R.id.option_add_attachments);
		AttachmentsActivity attachments = Ui.nextForResult(lines, AttachmentsActivity.class);
		photo(attachments);
		attachments.findViewById(R.id.bottomButton).performClick();
		Ui.back(lines, attachments);
		lines.findViewById(R.id.bottomButton).performClick();
		confirm(lines, R.string.inc_lines_prompt_commit);
		confirm(lines, R.string.alert_transfer_done);
		Ui.loaded();

		assertEquals("[A1000 6.0, B2000 32.0, S3000 0.0, A1000 0.0]", counts(lines));
		// B2000 keeps its 32 and stays counted, while S3000 and the second A1000 line stay not
		// counted.
		assertEquals("0 6 Y,1 32 Y,2 0 N,3 0 N", Ui.query("SBO_IF", "select group_concat(LineNum, ' ', round(CountQty), ' ', Counted order by LineNum)"
				+ " from INC1 where DocEntry = 1"));
		assertEquals(1L, ((Number) Ui.query("SBO_IF", "select count(*) from ATC1 A join OINC D on D.AtcEntry = A.AbsEntry where D.DocEntry = 1")).longValue());
	}

	@Test
	public void serialCountedTwiceAndBatchWithoutNumberAreRefused() throws Exception
	{
		IncLinesActivity lines = open(openInc(), "9001", null);

		Ui.click(lines, (IncLine l) -> l.item.code.equals("S3000"));
		IncSerialsActivity serials = Ui.nextForResult(lines, IncSerialsActivity.class);
		int before = Ui.shown(serials).size();
		// The same serial is added twice. The first add grows the list by one, and the wait passes
		// again on the second add because the size stays at before + 1, while a toast reports the
		// duplicate.
		for (int i = 0; i < 2; i++) {
			Ui.type(serials, R.id.serialNumberEditText, "SN-0002");
			serials.findViewById(R.id.topButton).performClick();
			Ui.waitFor(() -> Ui.shown(serials).size() == before + 1);
		}
		assertEquals(serials.getString(R.string.error_input_serial_duplicate), ShadowToast.getTextOfLatestToast());
		serials.finish();
		Ui.back(lines, serials);

		Ui.click(lines, (IncLine l) -> l.item.code.equals("B2000"));
		IncBatchesActivity batches = Ui.nextForResult(lines, IncBatchesActivity.class);
		int batchCount = Ui.shown(batches).size();
		// Only a quantity is typed. The add must show the missing batch number error and leave the
		// list size unchanged.
		Ui.type(batches, R.id.quantityEditText, "4");
		batches.findViewById(R.id.topButton).performClick();
		assertTrue(Ui.dialogText().contains(batches.getString(R.string.error_input_batch_number)));
		assertEquals(batchCount, Ui.shown(batches).size());
	}

	/** Scans the item's barcode and enters the quantity counted. */
	private static void count(IncLinesActivity lines, String barcode, String quantity)
	{
		lines.handleRawTextBarcode(barcode);
		IncQuantityInputActivity input = Ui.next(lines, IncQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, quantity);
	}

	private static IncDocsActivity openInc() throws Exception
	{
		Ui.useDemoSystem();
		MainMenuActivity menu = Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.INC);
		return Ui.next(menu, IncDocsActivity.class);
	}

	private static IncLinesActivity open(IncDocsActivity docs, String docNum, String counter)
	{
		// Objects.equals allows a null counter, which matches document 9001's row without a
		// counter name.
		Ui.click(docs, (IncDoc doc) -> doc.docNum.equals(docNum) && Objects.equals(doc.counterName, counter));
		IncLinesActivity lines = Ui.next(docs, IncLinesActivity.class);
		// The lines load asynchronously, so the wait lasts until at least one is shown.
		Ui.waitFor(() -> !Ui.shown(lines).isEmpty());
		return lines;
	}

	private static String counts(IncLinesActivity lines)
	{
		return Fn.map(Ui.shown(lines), (IncLine l) -> l.item.code + " " + l.getCountedQuantity()).toString();
	}

	/** Takes a photo with the camera app, which writes it where the screen asks. */
	private static void photo(AttachmentsActivity attachments) throws Exception
	{
		attachments.findViewById(R.id.takePhotoButton).performClick();
		// The click starts the camera for a result. The output URI in its intent names the file
		// the screen will read.
		Intent camera = shadowOf(attachments).getNextStartedActivityForResult().intent;
		Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 4 by 4 JPEG at quality 90 is written into the temporary photo folder under the URI's
		// last path segment, before the result is returned.
		File photos = CacheStorage.get().tempPhotoFile().getParentFile();
		try (OutputStream out = new FileOutputStream(new File(photos, target.getLastPathSegment()))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK comes with an empty intent, because the screen reads the file it named itself;
		// one attachment then appears in the list.
		shadowOf(attachments).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Ui.waitFor(() -> Ui.shown(attachments).size() == 1);
	}

	/** Answers the shown prompt with OK. */
	private static void confirm(Activity activity, int text)
	{
		// The prompt text is checked before pressing OK, so an unexpected dialog fails the test
		// with its text as the message.
		String shown = Ui.dialogText();
		assertTrue(shown, shown.contains(activity.getString(text)));
		Ui.ok();
	}
}
