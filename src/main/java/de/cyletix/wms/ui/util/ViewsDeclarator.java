/*
 * Base for holder classes whose View-typed fields are filled by reflection. init takes each such
 * field, finds the R.id constant with the same name, looks the view up in the given Activity or
 * View, assigns it, and then calls setup. Field names must match layout ids; a missing id or view
 * is reported through Util.error, not thrown.
 */
package de.cyletix.wms.ui.util;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import de.cyletix.wms.R;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ViewsDeclarator implements Model
{
	public final <T extends ViewsDeclarator> T init(Object arg)
	{
		_init(arg);
		setup(arg);
		//noinspection unchecked
		return (T) this;
	}

	private void _init(Object arg)
	{
		Class<?> clazz = getClass();

		// Walks up the hierarchy to include fields of intermediate superclasses, stopping at this
		// base.
		while (clazz != ViewsDeclarator.class) {

			for (Field field : clazz.getDeclaredFields()) {
				if (View.class.isAssignableFrom(field.getType())) {
					String viewName = field.getName();

					try {
						Field idField = R.id.class.getDeclaredField(viewName);
						int id = idField.getInt(null);

						View view = findView(arg, id, viewName);

						field.setAccessible(true);
						field.set(this, view);
					} catch (IllegalAccessException | NoSuchFieldException e) {
						Util.error(e);
					}
				}
			}

			clazz = clazz.getSuperclass();
		}
	}

	private static @Nullable View findView(Object arg, int id, String viewName)
	{
		View view = null;

		if (arg instanceof Activity) {
			view = ((Activity) arg).findViewById(id);

		} else if (arg instanceof View) {
			view = ((View) arg).findViewById(id);

		} else {
			Util.error("Wrong type argument.");
		}

		if (view == null) {
			Util.error("Could not find view with id: " + viewName);
		}

		return view;
	}

	public List<View> getViews()
	{
		List<View> result = new ArrayList<>();

		// Unlike init, this reads only fields declared on the concrete class.
		for (Field field : getClass().getDeclaredFields()) {
			try {
				if (View.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					result.add((View) field.get(this));
				}
			} catch (IllegalAccessException e) {
				Util.error(e);
			}
		}

		return result;
	}

	public List<EditText> getEditTexts()
	{
		return Fn.map(
				Fn.filter(getViews(), it -> it instanceof EditText),
				it -> (EditText) it);
	}

	/**
	 * Called after all fields are assigned, so overrides can use them.
	 */
	protected void setup(Object arg)
	{
		// To be overriden in subclass
	}
}
