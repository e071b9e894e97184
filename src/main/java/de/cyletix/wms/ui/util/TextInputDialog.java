/*
 * Shows an AlertDialog with one text field and passes its text to a ResultHandler on OK, or runs a
 * cancel callback on Cancel, back or an outside touch. Each show call stores the handlers and
 * freshly inflated views in fields, so an instance serves one dialog at a time. For the same
 * reason, setText, setHint and setInputType work only between show and the dialog closing.
 * emptyInputAllowed must be set before show; when false, OK starts disabled and a text watcher
 * enables it once the field has text.
 */
package de.cyletix.wms.ui.util;

import android.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;

public class TextInputDialog
{
	private BaseActivity<?> activity;
	private @Nullable ResultHandler<String> handler;
	private @Nullable Runnable cancelHandler;
	private @Nullable AlertDialog dialog;
	private @Nullable Views views;
	private @Nullable Button positiveButton;

	@SuppressWarnings("unused")
	public boolean emptyInputAllowed = true;

	/**
	 * The overloads all lead to the four-argument show; resource titles are resolved through the
	 * activity.
	 */
	public void show(BaseActivity<?> activity, @StringRes int title, @Nullable ResultHandler<String> handler)
	{
		show(activity, activity.getString(title), handler, null);
	}

	public void show(BaseActivity<?> activity, @StringRes int title, @Nullable ResultHandler<String> handler, @Nullable Runnable cancelHandler)
	{
		show(activity, activity.getString(title), handler, cancelHandler);
	}

	public void show(BaseActivity<?> activity, String title, @Nullable ResultHandler<String> handler)
	{
		show(activity, title, handler, null);
	}

	public void show(BaseActivity<?> activity, String title, @Nullable ResultHandler<String> handler, @Nullable Runnable cancelHandler)
	{
		this.activity = activity;
		this.handler = handler;
		this.cancelHandler = cancelHandler;

		View view = View.inflate(activity, R.layout.dialog_text_input, null);
		views = new Views().init(view);

		dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					finish(getText());
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
					cancel();
				})
				.setOnCancelListener(dialog -> {
					cancel();
				})
				.create();

		// Set keyboard to visible.
		var window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		dialog.show();

		// getButton returns the button only once the dialog has been shown, so this must follow
		// show.
		positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (!emptyInputAllowed) {
			positiveButton.setEnabled(false);
		}

		// The watcher is added after the field exists and keeps the OK state in step, including on
		// later setText calls.
		views.editText.addTextChangedListener(new TextWatcher());
		activity.showKeyboard(views.editText);
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	public String getText()
	{
		return views.editText.getText().toString();
	}

	public void setText(String text)
	{
		views.editText.setText(text);
		views.editText.setSelection(views.editText.length());
	}

	public void setHint(@StringRes int text)
	{
		views.editText.setHint(activity.getString(text));
	}

	public void setInputType(int inputType)
	{
		views.editText.setInputType(inputType);
	}

	/**
	 * Public, so callers can also close the dialog with a result of their own; the keyboard is
	 * hidden first because that call needs the field, which is dropped just after.
	 */
	public void finish(String result)
	{
		activity.hideKeyboard(views.editText);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		views = null;

		if (handler != null) {
			handler.run(result);
		}
	}

	private void cancel()
	{
		activity.hideKeyboard(views.editText);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		views = null;

		Util.run(cancelHandler);
	}

	private static class Views extends ViewsDeclarator
	{
		EditText editText;
	}

	private class TextWatcher implements android.text.TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// E.g. with empty input not allowed, typing a letter enables OK and deleting it
			// disables OK again.
			positiveButton.setEnabled(emptyInputAllowed || s.length() > 0);
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
}
