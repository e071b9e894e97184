/*
 * Shows the stack trace of a Throwable passed as an intent extra, after logging it as an uncaught
 * exception, and ignores the back button. The restart button relaunches LoginActivity in a fresh
 * task and ends the process three seconds later.
 */
package de.cyletix.wms.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.cyletix.wms.R;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.async.Async;

public class CrashScreenActivity
extends AppCompatActivity
{
	public static final String THROWABLE = "throwable";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crash_screen);

		// Installed first, so any failure while this screen runs ends the process with status 1.
		Thread.setDefaultUncaughtExceptionHandler(this::uncaughtException);
		RuntimeStorage.get().restore();
		// The extra may be null if the launcher did not set THROWABLE.
		Throwable throwable = (Throwable) getIntent().getSerializableExtra(THROWABLE);
		Logger.error(new Exception("!!! UNCAUGHT EXCEPTION !!!", throwable));
		TextView details = findViewById(R.id.detailsTextView);
		details.setText(Logger.prettifiedFullTraceMessage(throwable));
	}

	@Override
	public void onBackPressed()
	{
		//Do nothing.
	}

	public void onClickRestartButton(View view)
	{
		final Intent intent = new Intent(this, LoginActivity.class);
		// The flags clear the existing task so the login screen starts a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		// The delay lets the new activity launch before the process exits.
		Async.runOnMainLoop(3000L, () -> System.exit(0));
	}

	private void uncaughtException(Thread thread, Throwable throwable)
	{
		Log.e("StockApp", "Uncaught exception in CrashScreenActivity.", throwable);
		System.exit(1);
	}
}
