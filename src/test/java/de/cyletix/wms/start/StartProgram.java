/*
 * main starts the back ends and then runs this class as a JUnit test, exiting with 0 on success
 * and 1 otherwise. The test builds the login screen and follows each activity it starts in turn.
 * It then renders the last window into a 480×800 bitmap and saves it as a PNG.
 */
package de.cyletix.wms.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.cyletix.wms.ui.base.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.standins.StandIns;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the stand-ins of the back ends, then the app under Robolectric, its host here: App, then
 * LoginActivity, then each activity that it starts in turn, and writes a screenshot of the last
 * one (-Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
	public static void main(String[] args)
	{
		StandIns.start();
		System.exit(JUnitCore.runClasses(StartProgram.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next;
		// Each pass takes the intent the current activity started. The loop stops at the first
		// activity that starts none, and that activity is the one drawn.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			// The intent names only the class, so it is loaded by name to build the next activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		System.out.println("Showing " + activity.getClass().getName());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The exact specs force the window to 480×800. Measuring and laying it out before drawing
		// gives the views their sizes; without this they could draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		// The file defaults to target/screenshot.png. For PNG the quality value 100 is ignored,
		// because the format is lossless.
		File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
