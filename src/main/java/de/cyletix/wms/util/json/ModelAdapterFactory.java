package de.cyletix.wms.util.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import de.cyletix.wms.util.Model;

class ModelAdapterFactory implements TypeAdapterFactory
{
	/**
	 * All ModelAdapters created by one Gson share this cache, so references work across model
	 * types.
	 */
	private final ModelAdapterCache cache = new ModelAdapterCache();

	public <T> TypeAdapter<T> create (Gson gson, TypeToken<T> typeToken)
	{
		Class<? super T> clazz = typeToken.getRawType();

		if (Model.class.isAssignableFrom(clazz))
			// For reference tracking a separate instance of the ModelAdapter is necessary for every Gson object
			// (which in turn is shared and not instantiated for each value).
			return (TypeAdapter<T>)new ModelAdapter<>(typeToken, gson, cache);
		else if (Enum.class.isAssignableFrom(clazz))
			return null;
		else
			// Search other type adapter.
			return null;
	}
}
