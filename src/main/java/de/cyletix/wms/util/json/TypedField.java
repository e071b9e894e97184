/*
 * Binds one reflected field to its generic type resolved against the declaring type. It writes or
 * reads the field's value through Gson, so nested models reach the adapters of that same Gson.
 */
package de.cyletix.wms.util.json;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

class TypedField
{
	private final Field field;
	private final Type type;

	TypedField (Type type, Class<?> clazz, Field field)
	{
		this.field = field;
		// Resolution replaces type variables with concrete arguments; for example, a field
		// declared as T in Foo<T>, reached from Foo<String>, becomes String.
		this.type = $Gson$Types.resolve(type, clazz, field.getGenericType ());
	}

	void write (Gson gson, JsonWriter out, Object instance) throws IOException
	{
		try {
			Object value = field.get(instance);
			// A null that is omitted here is never read back, so on decode the field keeps its
			// constructed value.
			if (value == null) return; // Null values are omitted.
			out.name(field.getName ());
			gson.toJson(value, type, out);
		} catch (IllegalAccessException err) {
			throw new RuntimeException (err);
		}
	}

	void read (Gson gson, JsonReader in, Object instance)
	{
		try {
			Object value = gson.fromJson(in, type);
			field.set (instance, value);
		} catch (IllegalAccessException err) {
			throw new RuntimeException (err);
		}
	}
}
