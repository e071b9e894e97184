/*
 * Keeps at most one toast from these helpers on screen: each show method cancels the toast held in
 * a static field, then creates, stores and shows a new one, so quick calls replace the message
 * instead of queuing. The resource overloads format the string with the given arguments through
 * Context.getString.
 */
package de.cyletix.wms.ui.util;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public final class Toast extends android.widget.Toast
{
	private static @Nullable android.widget.Toast currentToast;

	private Toast(Context context)
	{
		super(context);
	}

	public static void showShort(Context context, @StringRes int text, Object... stringArgs)
	{
		cancelCurrent();
		currentToast = makeText(context, context.getString(text, stringArgs), Toast.LENGTH_SHORT);
		currentToast.show();
	}

	public static void showLong(Context context, @StringRes int text, Object... stringArgs)
	{
		cancelCurrent();
		currentToast = makeText(context, context.getString(text, stringArgs), Toast.LENGTH_LONG);
		currentToast.show();
	}

	public static void showShort(Context context, String text)
	{
		cancelCurrent();
		currentToast = makeText(context, text, Toast.LENGTH_SHORT);
		currentToast.show();
	}

	public static void showLong(Context context, String text)
	{
		cancelCurrent();
		currentToast = makeText(context, text, Toast.LENGTH_LONG);
		currentToast.show();
	}

	public static void cancelCurrent()
	{
		if (currentToast != null) {
			currentToast.cancel();
		}
	}
}
