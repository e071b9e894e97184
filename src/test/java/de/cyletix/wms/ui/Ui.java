package de.cyletix.wms.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.ui.base.LoginActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.AsyncHandle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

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
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting.");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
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
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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

	/** Waits for a dialog and returns all of its text. */
	public static String dialogText()
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		collectText(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}
}
