/*
 * A generic AppCompatSpinner that holds a typed item list and draws each row through an inner
 * ArrayAdapter, using layouts, text size and font read once from XML attributes. It passes
 * selections on to a typed listener. setItems copies the collection, builds a new adapter and
 * tries to keep or set a selection. getSelectedItem maps the position back to an item and reports
 * a dummy placeholder as null. A platform listener registered in the constructor forwards only
 * non-null selections, so choosing the dummy never reaches the typed listener.
 */
package de.cyletix.wms.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.arch.core.util.Function;

import de.cyletix.wms.R;
import de.cyletix.wms.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Spinner<T> extends AppCompatSpinner
{
	private final int selectedItemLayout;
	private final int dropdownItemLayout;
	private final float textSize;
	private final String fontFamily;

	private List<T> items;
	private OnItemSelectedListener<T> onItemSelectedListener;
	private ArrayAdapter<T> arrayAdapter;
	private @Nullable T dummy;
	private @Nullable Function<T, String> stringifier;

	public Spinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Without XML attributes, as when built from code, the simple default layouts and the
		// medium text size are used and the font is left unchanged.
		if (attrs != null) {
			TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.Spinner);
			selectedItemLayout = attrArray.getResourceId(R.styleable.Spinner_selectedItemLayout, R.layout.spinner_item_simple_selected);
			dropdownItemLayout = attrArray.getResourceId(R.styleable.Spinner_dropdownItemLayout, R.layout.spinner_item_simple_dropdown);
			// getDimension returns pixels, which is why prepareTextView sets the size with
			// COMPLEX_UNIT_PX.
			textSize = attrArray.getDimension(R.styleable.Spinner_textSize, getResources().getDimension(R.dimen.text_medium));
			fontFamily = attrArray.getString(R.styleable.Spinner_fontFamily);
			attrArray.recycle();
		} else {
			selectedItemLayout = R.layout.spinner_item_simple_selected;
			dropdownItemLayout = R.layout.spinner_item_simple_dropdown;
			textSize = getResources().getDimension(R.dimen.text_medium);
			fontFamily = null;
		}

		// The fully qualified platform type selects the inherited setter; the typed overload below
		// only stores the callback that this forwarder calls.
		setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				T selectedItem = getSelectedItem();
				if (selectedItem != null && onItemSelectedListener != null) {
					onItemSelectedListener.onItemSelected(selectedItem);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * The dummy is shown as the only, selected item; because getSelectedItem compares against it
	 * by reference, it reads as no selection.
	 */
	public void setDummy(final T dummy)
	{
		this.dummy = dummy;
		setSingleItem(dummy);
	}

	public void setSingleItem(T item)
	{
		setItems(Collections.singletonList(item), item);
	}

	public void setItems(Collection<T> items)
	{
		setItems(items, null);
	}

	public void setItems(Collection<T> items, T selectedItem)
	{
		// With no explicit choice, the current selection is read before the adapter is replaced; a
		// dummy reads as null and so is not carried over.
		if (selectedItem == null) {
			selectedItem = getSelectedItem();
		}
		if (items == null || items.isEmpty()) {
			this.items = Collections.emptyList();
		} else {
			// List.copyOf gives an unmodifiable snapshot, which getItems returns, and throws on
			// null elements.
			this.items = List.copyOf(items);
		}

		arrayAdapter = new Adapter(getContext(), this.items);
		arrayAdapter.setDropDownViewResource(dropdownItemLayout);
		setAdapter(arrayAdapter);

		if (selectedItem != null) {
			// getPosition matches by equals, e.g. keeping the second item of a three-item list
			// selects index 1; an item not found leaves the position setAdapter chose.
			int position = arrayAdapter.getPosition(selectedItem);
			if (position != -1) {
				setSelection(position);
			}
		}
	}

	@Override
	public @Nullable T getSelectedItem()
	{
		int position = getSelectedItemPosition();
		if (position == -1) {
			return null;
		}

		T result = arrayAdapter.getItem(position);
		if (result == dummy) {
			return null;
		} else {
			return result;
		}
	}

	public void setSelectedItem(@Nullable T item)
	{
		// Does nothing before the first setItems or for null; an item not in the list is logged
		// and the selection stays as it was.
		if (arrayAdapter != null && item != null) {
			int position = arrayAdapter.getPosition(item);
			if (position != -1) {
				setSelection(position);
			} else {
				Util.error("Item not in Spinner: " + item);
			}
		}
	}

	public List<T> getItems()
	{
		return items;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener<T> listener)
	{
		this.onItemSelectedListener = listener;
	}

	public void setStringifier(Function<T, String> stringifier)
	{
		this.stringifier = stringifier;
	}

	private class Adapter extends ArrayAdapter<T>
	{
		private Adapter(Context context, List<T> items)
		{
			super(context, selectedItemLayout, R.id.textView, items);
		}

		@NonNull
		@Override
		public View getView(int position, View oldView, @NonNull ViewGroup parent)
		{
			View result = super.getView(position, oldView, parent);
			prepareTextView(result, position);
			return result;
		}

		@Override
		public View getDropDownView(int position, View oldView, ViewGroup parent)
		{
			View result = super.getDropDownView(position, oldView, parent);
			prepareTextView(result, position);
			return result;
		}

		/**
		 * Runs on every bind because rows may be recycled; it overwrites the text ArrayAdapter
		 * already set, so a stringifier takes precedence over toString.
		 */
		private void prepareTextView(View spinnerItem, int position)
		{
			TextView textView = spinnerItem.findViewById(R.id.textView);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if (fontFamily != null) {
				textView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
			}

			T item = getItem(position);
			if (stringifier != null) {
				textView.setText(stringifier.apply(item));
			} else {
				textView.setText(item.toString());
			}
		}
	}

	public interface OnItemSelectedListener<T>
	{
		void onItemSelected(T item);
	}
}
