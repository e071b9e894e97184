/*
 * Collects static helpers for day-boundary arithmetic on Date, stream copying, clamping, null
 * defaults, error logging through Logger, Android permission requests and GTIN padding. No method
 * keeps state of its own; the only outside state used is Logger and the resources of App.app. When
 * ensure or notNull finds a failed check, it logs an exception and lets execution continue.
 */
package de.cyletix.wms.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Util {
	/**
	 * Calendar.getInstance uses the device's default time zone, so this returns the milliseconds
	 * of local midnight for the given instant.
	 */
	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime();
	}

	/**
	 * Returns the last millisecond of the same local day, so startOfDay through endOfDay covers
	 * the whole day inclusively.
	 */
	public static long endOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime().getTime();
	}

	/**
	 * Compares only the local calendar day, so 08:00 and 23:00 on the same day give 0; the sign
	 * follows Long.compare.
	 */
	public static int compareDays(Date a, Date b) {
		return Long.compare(startOfDay(a), startOfDay(b));
	}

	/**
	 * Keeps the year, month and day of dt and copies hour, minute, second and millisecond from tm;
	 * day D at 10:00 combined with a tm of 14:30 gives day D at 14:30.
	 */
	public static Date addDateAndTime(Date dt, Date tm) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		Calendar time = Calendar.getInstance();
		time.setTime(tm);
		calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
		return calendar.getTime();
	}

	/**
	 * Takes the text after the last dot, lower-cased with Locale.ROOT so the device locale does
	 * not matter: "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and "name." or a name without a
	 * dot gives "".
	 */
	public static String fileNameExtension(File file) {
		final String filename = file.getName();
		return filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * Reads the stream to its end and decodes the bytes as UTF-8; the input stream is left open.
	 */
	public static String drainStream(InputStream stream) throws IOException {
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			transferStream(stream, os);
			return os.toString("UTF-8");
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1; after each read it checks and clears the
	 * interrupt flag, so a worker interrupted by AsyncHandle.tryCancel stops with
	 * InterruptedIOException; neither stream is closed or flushed.
	 */
	public static void transferStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			if (Thread.interrupted()) throw new InterruptedIOException();
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Clamps value into [min, max]: limit(0, 15, 10) gives 10 and limit(0, -3, 10) gives 0; if min
	 * exceeds max, min is returned.
	 */
	public static int limit(int min, int value, int max) {
		return Math.max(min, Math.min(value, max));
	}

	public static double limit(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * A null object is logged as an error through ensure and then replaced by defaultObject,
	 * unlike ifNull, which replaces silently.
	 */
	public static <T> T notNull(T object, T defaultObject) {
		ensure(object != null, "Object should not be null.");
		return object == null ? defaultObject : object;
	}

	public static void run(Runnable runnable) {
		if (runnable != null) runnable.run();
	}

	/**
	 * Wraps the message in a new Exception so Logger gets a stack trace pointing at this caller.
	 */
	public static void error(String message) {
		Logger.error(new Exception(message));
	}

	public static void error(Exception exception) {
		Logger.error(exception);
	}

	/**
	 * Only logs on failure and never throws, so the caller keeps running after a failed check.
	 */
	public static void ensure(boolean ensure, String errorMessage) {
		if (!ensure) error(errorMessage);
	}

	/**
	 * Array.newInstance with classTag is needed because a generic T[] cannot be created directly;
	 * the result holds a's elements followed by b's.
	 */
	public static <T> T[] arrayConcat(Class<T> classTag, T[] a, T[] b) {
		final T[] c = (T[]) Array.newInstance(classTag, a.length + b.length);
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for one permission; the outcome arrives later in the activity's permission-result
	 * callback with the same requestCode.
	 */
	public static void askPermission(Activity activity, String permission, int requestCode) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	/**
	 * Brings a 12 to 14 character GTIN to the requested length by dropping leading zeros or
	 * padding zeros in front; only lengths are checked, not digits. Null, a length outside 12 to
	 * 14, or a non-zero character that would be dropped yields an all-zero string of the requested
	 * length.
	 */
	public static String gtinOfLength(String gtin, int length) {
		if (gtin == null) return invalidGtin(length);
		final int gtinLength = gtin.length();
		if (gtinLength < 12 || gtinLength > 14) return invalidGtin(length);
		if (length < 12 || length > 14) return invalidGtin(length);
		// Positive d means the input is longer; "00012345678905" to length 12 drops two zeros and
		// gives "012345678905". Negative d pads: a 12-character input to length 14 gets "00" in
		// front.
		final int d = gtinLength - length;
		if (d > 0) {
			for (int i = 0; i < d; i++) if (gtin.charAt(i) != '0') return invalidGtin(length);
			return gtin.substring(d);
		}
		if (d < 0) {
			final StringBuilder s = new StringBuilder(length);
			for (int i = 0; i < -d; i++) s.append('0');
			s.append(gtin);
			gtin = s.toString();
		}
		return gtin;
	}

	/**
	 * Builds the all-zero string that gtinOfLength returns for unusable input.
	 */
	private static String invalidGtin(int length) {
		final StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++) s.append('0');
		return s.toString();
	}

	/**
	 * getDimension already returns pixels scaled for the display, so the size is set with
	 * COMPLEX_UNIT_PX to avoid scaling it a second time.
	 */
	public static void setTextSize(TextView view, int id) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.app.getResources().getDimension(id));
	}

	public static <T> T ifNull(T value, T elseValue) {
		return value == null ? elseValue : value;
	}
}
