package de.cyletix.wms.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.ui.base.LoginActivity;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.AsyncHandle;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives screens under Robolectric as a user would: runs the main loop while the app's background
 * work answers, follows started activities and reads shown dialogs.
 */
public final class Ui
{
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end) {
				Dialog shown = ShadowDialog.getLatestDialog();
				StringBuilder text = new StringBuilder();
				if (shown != null && shown.isShowing())
					collectText(shown.getWindow().getDecorView(), text);
				fail("Timed out waiting." + (text.length() > 0 ? " The dialog shows: " + text : ""));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits while the app's time goes on, for work that the app delays: the list filter, the label renderer, the printer connection. */
	public static void waitWhileTimePasses(BooleanSupplier condition)
	{
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	public interface Call<T>
	{
		AsyncHandle<?> start(ResultHandler<T> onResult, ExceptionHandler onError);
	}

	/** Runs the app's background call and the main loop until it answers; its exception is thrown. */
	@SuppressWarnings("unchecked")
	public static <T> T await(Call<T> call) throws Exception
	{
		Object[] answer = new Object[2];
		call.start(r -> answer[0] = r == null ? Boolean.TRUE : r, e -> answer[1] = e);
		waitFor(() -> answer[0] != null || answer[1] != null);
		if (answer[1] != null)
			throw (Exception) answer[1];
		return answer[0] == Boolean.TRUE ? null : (T) answer[0];
	}

	/** Switches the settings to the demo system, as its tab in SettingsActivity does. */
	public static void useDemoSystem()
	{
		Settings settings = Settings.get();
		settings.useDemoSystem = true;
		settings.save();
		MasterDbClient.reset();
	}

	public static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the login screen, waits for its companies and logs in as typed. */
	public static LoginActivity login(String companyId, String user, String password)
	{
		return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), companyId, user, password);
	}

	/** Waits for the login screen's companies and logs in as typed. */
	public static LoginActivity login(LoginActivity login, String companyId, String user, String password)
	{
		waitFor(() -> login.findViewById(R.id.loginButton).isEnabled());
		Spinner<Company> companies = login.findViewById(R.id.companySpinner);
		companies.setSelectedItem(Fn.find(companies.getItems(), c -> c.id.equals(companyId)));
		type(login, R.id.usernameEditText, user);
		type(login, R.id.passwordEditText, password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Waits for the activity that from starts, and starts it. */
	public static <A extends Activity> A next(Activity from, Class<A> type)
	{
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!type.getName().equals(next[0].getComponent().getClassName()))
			fail("Started " + next[0].getComponent().getClassName() + " instead of " + type.getName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** Waits for a dialog, other than a screen's progress dialog, and returns all of its text. */
	public static String dialogText()
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !showsProgress(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		collectText(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static boolean showsProgress(View view)
	{
		if (view instanceof ProgressBar)
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsProgress(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	private static void collectText(View view, StringBuilder text)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}
	/** Waits for a dialog, other than a screen's progress dialog, and presses its OK. */
	public static void ok()
	{
		dialogText();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(android.R.id.button1).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	/** Waits for a shown list of options (the app's own or a platform one) and taps the one that shows the text. */
	public static void option(String text)
	{
		ListView[] list = { null };
		int[] position = { -1 };
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			list[0] = dialog == null || !dialog.isShowing() ? null : dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
					: dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView() : null;
			for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
				StringBuilder shown = new StringBuilder();
				collectText(list[0].getAdapter().getView(i, null, list[0]), shown);
				if (shown.toString().strip().equals(text))
					position[0] = i;
			}
			return position[0] != -1;
		});
		list[0].performItemClick(null, position[0], position[0]);
	}

	/** On a quantity screen: opens the item's batches and picks the batch. */
	public static void pickBatch(Activity input, String batchNumber)
	{
		input.findViewById(R.id.batchNumberButton).performClick();
		BatchesActivity batches = nextForResult(input, BatchesActivity.class);
		click(batches, (BatchStock stock) -> stock.batch.batchNumber.equals(batchNumber));
		back(input, batches);
	}

	/** On a quantity screen that lines started: enters the quantity, finishes and returns to the lines. */
	public static void enterQuantity(Activity lines, Activity input, String quantity)
	{
		type(input, R.id.quantityEditText, quantity);
		input.findViewById(R.id.finishButton).performClick();
		back(lines, input);
	}

	/** Goes on from the lines to the document screen, books, confirms the done alert and opens the booked document's screen. */
	public static <B extends Activity> B book(Activity lines, Class<? extends Activity> editType, Class<B> bookedType)
	{
		lines.findViewById(R.id.bottomButton).performClick();
		Activity edit = next(lines, editType);
		loaded();
		edit.findViewById(R.id.commitButton).performClick();
		String done = dialogText();
		assertTrue(done, done.contains(edit.getString(R.string.alert_transfer_done)));
		ok();
		return next(edit, bookedType);
	}

	public static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits, as a user does, until the screen's progress dialog is gone. */
	public static void loaded()
	{
		waitFor(() -> !Fn.exists(ShadowDialog.getShownDialogs(), Dialog::isShowing));
	}

	/** Waits for a shown row of the screen's list that matches, and taps it. */
	public static <T> void click(Activity activity, Predicate<T> row)
	{
		click(activity.findViewById(R.id.listView), row);
	}

	@SuppressWarnings("unchecked")
	public static <T> void click(AdapterView<?> list, Predicate<T> row)
	{
		int[] position = { -1 };
		waitFor(() -> {
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				if (adapter.getItem(i) != null && row.test((T) adapter.getItem(i)))
					position[0] = i;
			return position[0] != -1;
		});
		list.performItemClick(null, position[0], position[0]);
	}

	/** The rows that the screen's list shows. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> shown(Activity activity)
	{
		Adapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		List<T> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((T) adapter.getItem(i));
		return rows;
	}

	/** Like next, for a screen that from starts to get its result. */
	public static <A extends Activity> A nextForResult(Activity from, Class<A> type)
	{
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!type.getName().equals(next[0].getComponent().getClassName()))
			fail("Started " + next[0].getComponent().getClassName() + " instead of " + type.getName());
		ActivityController<A> controller = Robolectric.buildActivity(type, next[0]);
		shadowOf(controller.get()).setCallingActivity(from.getComponentName());
		return controller.setup().get();
	}

	/** Waits until the screen finishes and hands its result back to the screen that started it. */
	public static void back(Activity from, Activity finished)
	{
		waitFor(finished::isFinishing);
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		waitFor(() -> true);
	}

	/** The first value that the query finds in a database of the stand-in, such as SBO_SL. */
	public static Object query(String db, String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "demo", "demo");
				PreparedStatement query = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				query.setObject(i + 1, params[i]);
			ResultSet rows = query.executeQuery();
			return rows.next() ? rows.getObject(1) : null;
		}
	}

	/** Runs an update on a stand-in database, as the ERP's own client would. */
	public static void update(String db, String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "demo", "demo");
				PreparedStatement update = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				update.setObject(i + 1, params[i]);
			update.executeUpdate();
		}
	}
}
