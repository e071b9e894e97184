package de.cyletix.wms.ui.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Label;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.base.LabelsActivity;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.base.MainMenuTile;
import de.cyletix.wms.ui.base.PrintSettingsActivity;
import de.cyletix.wms.ui.ige.IgeBookedDocActivity;
import de.cyletix.wms.ui.ige.IgeEditDocActivity;
import de.cyletix.wms.ui.ige.IgeLinesActivity;
import de.cyletix.wms.ui.ige.IgeQuantityInputActivity;
import de.cyletix.wms.ui.util.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.printer.LabelWebView;
import stubs.printer.Printer;

/**
 * Label printing over ZPL, label templates, print settings and document printing on the demo
 * system's SQL + Service Layer company, through the app's screens, to the printer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelWebView.class)
public class PrintFlowTest
{
	private static final String ZPL = "{method: 'Zpl', zplHosts: ['localhost:" + Integer.getInteger("zplprinter.port", 9100) + "']}";

	@Test
	public void labelOfAnItemWithABatchIsPrintedOverZplOncePerCopy() throws Exception
	{
		LabelPrintActivity print = openPrint(ZPL);
		print.handleRawTextBarcode("4000000000024");
		Ui.waitFor(() -> Ui.text(print, R.id.itemCodeEditText).equals("B2000"));
		print.handleRawTextBarcode("B-001");
		Ui.waitFor(() -> Ui.text(print, R.id.batchNumberEditText).equals("B-001"));
		print.handleRawTextBarcode("16-A-01");
		assertEquals("16-A-01", Ui.text(print, R.id.locationCodeEditText));
		template(print, "Item");

		int jobs = jobs("zpl").size();
		print.findViewById(R.id.printButton).performClick();
		answer(R.id.valueEditText, "fragile");
		answer(R.id.editText, "2");
		Ui.waitWhileTimePasses(() -> jobs("zpl").size() == jobs + 2);
		for (File job : jobs("zpl").subList(jobs, jobs + 2)) {
			byte[] zpl = Files.readAllBytes(job.toPath());
			assertTrue(new String(zpl, StandardCharsets.ISO_8859_1).matches("(?s)\u0002\\^GFB,(\\d+),\\1,\\d+,.*\u0003"));
		}
	}

	@Test
	public void unreachablePrinterShowsTheError() throws Exception
	{
		LabelPrintActivity print = openPrint("{method: 'Zpl', zplHosts: ['localhost:9']}");
		print.handleRawTextBarcode("4000000000017");
		Ui.waitFor(() -> Ui.text(print, R.id.itemCodeEditText).equals("A1000"));
		template(print, "Item");
		print.findViewById(R.id.printButton).performClick();
		answer(R.id.valueEditText, "");
		answer(R.id.editText, "1");
		Ui.waitWhileTimePasses(() -> ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView) != null);
		String shown = Ui.dialogText();
		assertTrue(shown, shown.contains(print.getString(R.string.alert_error)) && shown.contains("(ConnectException)"));
	}

	@Test
	public void templateIsImportedRenamedAndDeleted() throws Exception
	{
		MainMenuActivity menu = login();
		shadowOf(menu).clickMenuItem(R.id.option_labels);
		LabelsActivity labels = Ui.next(menu, LabelsActivity.class);
		String assets = names(labels);
		assertTrue(assets, assets.contains("Item"));

		File file = new File(Files.createTempDirectory("labels").toFile(), "Shelf.html");
		Files.writeString(file.toPath(), "<html><body>@itemCode@ @locationCode@</body></html>");
		labels.findViewById(R.id.importButton).performClick();
		Intent chooser = shadowOf(labels).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(labels).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("[Shelf]", names(labels));

		Ui.click(labels, (Label l) -> l.name.equals("Shelf"));
		option(0);
		answer(R.id.valueEditText, "Shelf by bin");
		assertEquals("[Shelf by bin]", names(labels));

		Ui.click(labels, (Label l) -> l.name.equals("Shelf by bin"));
		option(1);
		Ui.ok();
		assertEquals(assets, names(labels));
	}

	@Test
	public void scannedPrintSettingsAreInForce() throws Exception
	{
		LabelPrintActivity print = openPrint("{method: 'Zpl', zplHosts: ['printer-1:9100', 'printer-2'], zplDpi: 300}");
		Spinner<?> hosts = print.findViewById(R.id.zplHostSpinner);
		assertEquals(View.VISIBLE, hosts.getVisibility());
		assertEquals("[printer-1:9100, printer-2]", hosts.getItems().toString());

		shadowOf(print).clickMenuItem(R.id.option_printSettings);
		PrintSettingsActivity settings = Ui.next(print, PrintSettingsActivity.class);
		assertEquals("printer-1:9100\nprinter-2", Ui.text(settings, R.id.zplHostsEditText));
		assertEquals("300", Ui.text(settings, R.id.zplDpiEditText));
	}

	@Test
	public void bookedDocumentSendsItsPrintRequest() throws Exception
	{
		MainMenuActivity menu = login();
		scanPrintSettings(menu, "{docPrintApiAddress: 'localhost:" + Integer.getInteger("printservice.port", 9110) + "', docPrintAuthToken: 'T-16',"
				+ " igeLayoutId: 'IGE-1', igePrintMode: 'PDF', igePrintDef: 'D-1', igeFreeText: 'Shift 2'}");
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.IGE);
		IgeLinesActivity lines = Ui.next(menu, IgeLinesActivity.class);
		lines.handleRawTextBarcode("4000000000017");
		IgeQuantityInputActivity input = Ui.next(lines, IgeQuantityInputActivity.class);
		Ui.loaded();
		Ui.enterQuantity(lines, input, "1");

		int jobs = jobs("doc").size();
		lines.findViewById(R.id.bottomButton).performClick();
		IgeEditDocActivity edit = Ui.next(lines, IgeEditDocActivity.class);
		Ui.loaded();
		edit.findViewById(R.id.commitButton).performClick();
		Ui.waitFor(() -> Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		Ui.ok();
		Ui.next(edit, IgeBookedDocActivity.class);

		Ui.waitFor(() -> jobs("doc").size() == jobs + 1);
		String request = Files.readString(jobs("doc").get(jobs).toPath());
		Object docEntry = Ui.query("SBO_SL", "select max(DocEntry) from OIGE");
		assertEquals("{\"Method\":\"CoresuitePrint\",\"Parameters\":[\"IGE\",\"PDF\",\"720\",\"IGE-1\",\"D-1\",\"" + docEntry + "\",\"Shift 2\"],\"AuthToken\":\"T-16\"}", request);
	}

	private static MainMenuActivity login() throws Exception
	{
		Ui.useDemoSystem();
		return Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
	}

	/** Logs in, gives the print settings by a scanned code, and opens the PRINT tile. */
	private static LabelPrintActivity openPrint(String printSettings) throws Exception
	{
		MainMenuActivity menu = login();
		scanPrintSettings(menu, printSettings);
		Ui.click(menu.findViewById(R.id.tilesGridView), (MainMenuTile tile) -> tile.module == Module.PRINT);
		return Ui.next(menu, LabelPrintActivity.class);
	}

	private static void scanPrintSettings(Activity from, String code)
	{
		shadowOf(from).clickMenuItem(R.id.option_printSettings);
		PrintSettingsActivity settings = Ui.next(from, PrintSettingsActivity.class);
		settings.handleRawTextBarcode(code);
		settings.findViewById(R.id.saveButton).performClick();
		Ui.waitFor(settings::isFinishing);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
	}

	/** Types the answer into the shown dialog's field and presses OK. */
	private static void answer(int field, String text)
	{
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(field) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
		Ui.ok();
	}

	/** Picks the option at this position of the shown list of options. */
	private static void option(int position)
	{
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, position, position);
	}

	@SuppressWarnings("unchecked")
	private static void template(LabelPrintActivity print, String name)
	{
		Spinner<String> templates = print.findViewById(R.id.labelTemplateSpinner);
		templates.setSelectedItem(name);
		assertEquals(name, templates.getSelectedItem());
	}

	private static String names(LabelsActivity labels)
	{
		Adapter adapter = ((AdapterView<?>) labels.findViewById(R.id.listView)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Label) adapter.getItem(i)).name);
		return names.toString();
	}

	/** The jobs that the printer stand-in with this name holds, in the order they came. */
	private static List<File> jobs(String printer)
	{
		File[] files = Printer.dir(printer).listFiles((dir, name) -> !name.endsWith(".part"));
		List<File> jobs = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		jobs.sort((a, b) -> Integer.compare(number(a), number(b)));
		return jobs;
	}

	private static int number(File job)
	{
		return Integer.parseInt(job.getName().replaceFirst("\\..*", ""));
	}
}
