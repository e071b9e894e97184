/*
 * Writes and reads model objects as JSON objects while keeping shared and cyclic references. On
 * write, a model seen for the first time gets the next index in the shared ModelAdapterCache and
 * is written with an "@c" class name followed by its non-null fields. Later sightings of the same
 * instance are written as {"@r": index}. On read, each built object is added to the cache list
 * before its fields are parsed, so a reference inside its own fields resolves to it. Field maps
 * per type come from reflection and are kept in a static cache.
 */
package de.cyletix.wms.util.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.cyletix.wms.util.Model;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ModelAdapter<T> extends TypeAdapter<T>
{
	private static final String CLASS = "@c";
	private static final String REF = "@r";
	private static final String ID = "@id";

	private static final ConstructorConstructor constructorConstructor =
			new ConstructorConstructor (Collections.emptyMap (), true, Collections.emptyList ());

	/**
	 * This map is shared by all adapters and threads and is keyed by type token only, so access to
	 * it is synchronized on the map itself.
	 */
	private static final Map<TypeToken<?>, Map<String, TypedField>> FieldCache = new HashMap<>(256);

	private final ObjectConstructor<T> fallbackConstructor;
	private final Map<String, TypedField> fallbackDeserializeFields;
	private final Gson gson;
	private final ModelAdapterCache cache;

	ModelAdapter (TypeToken<T> typeToken, Gson gson, ModelAdapterCache cache)
	{
		this.fallbackConstructor = constructorConstructor.get(typeToken);
		this.fallbackDeserializeFields = getFields (typeToken, false);
		this.gson = gson;
		this.cache = cache;
	}

	public void write (JsonWriter out, T value) throws IOException
	{
		if (value == null)
			out.nullValue ();
		else {
			out.beginObject ();
			// The lookup is by identity, so only the very same instance becomes a reference, while
			// equal but distinct objects are written in full.
			Integer ref = cache.indexes.get (value);
			if (ref != null) {
				// Write reference, reject additional properties.
				out.name (REF);
				out.value (ref);
			} else {
				// Write meta data and properties.
				Class<?> clazz = value.getClass ();
				// The index is the count of objects written so far, which matches the position the
				// reader gives the object in cache.objects. Example: A holds B, which holds A
				// again, so A is written as index 0, B as index 1, and the inner A as {"@r":0}.
				int id = cache.indexes.size ();
				// The object is registered before its fields are written, so a cycle back to it
				// ends in a reference instead of endless recursion.
				cache.indexes.put (value, id);
				out.name (CLASS);
				out.value (clazz.getName ());
				// Fields come from the runtime class, so subclass fields are written even when the
				// declared type is a supertype.
				for (TypedField field : getFields (clazz, true).values ())
					field.write (gson, out, value);
			}
			out.endObject ();
		}
	}

	public T read (JsonReader in) throws IOException
	{
		if (in.peek () == JsonToken.NULL) {
			in.nextNull ();
			return null;
		}
		T result;
		in.beginObject ();
		// An "@id" value and the name after it are skipped without checking. Otherwise the value
		// of the first property is taken as the class name, whatever that property is called.
		String propertyName = in.nextName ();
		if (propertyName.equals (REF)) {
			int ref = in.nextInt ();
			// This fails if a reference object carries further properties.
			in.endObject ();
			// Only indexes of objects already read in the same Gson call resolve; an index past
			// the list end makes ArrayList.get throw IndexOutOfBoundsException.
			result = (T)cache.objects.get (ref);
		} else {
			if (propertyName.equals (ID)) {
				in.nextInt();
				in.nextName();
			}
			Class<T> clazz;
			Map<String, TypedField> fields;
			clazz = classWithName (in.nextString());
			clazz = clazz != null && Model.class.isAssignableFrom (clazz) ? clazz : null; // Deserialize only model types.
			if (clazz != null) {
				result = construct (clazz);
				// The object is added before its fields are read, so nested "@r" values that point
				// back here resolve to this partly filled object.
				cache.objects.add (result);
				fields = getFields (clazz, false);
			} else {
				result = fallbackConstructor.construct ();
				cache.objects.add (result);
				fields = fallbackDeserializeFields;
			}
			// Properties without a matching field are skipped, and fields absent from the JSON
			// keep the value set at construction.
			while (in.hasNext ()) {
				TypedField field = fields.get (in.nextName());
				if (field != null)
					field.read (gson, in, result);
				else
					in.skipValue (); // Ignore the value.
			}
			in.endObject ();
		}
		return result;
	}

	private T construct (Class<T> clazz)
	{
		TypeToken typeToken = TypeToken.get(clazz);
		return (T)constructorConstructor.get(typeToken).construct ();
	}

	private static Map<String, TypedField> getFields (Class<?> type, boolean includeAll)
	{
		return getFields(TypeToken.get(type), includeAll);
	}

	/**
	 * Builds the name-to-field map by walking from the given type up toward Object. Each generic
	 * superclass is resolved against its subtype, so inherited fields typed by type parameters get
	 * concrete types. Excluder.DEFAULT leaves out static and transient fields, and includeAll is
	 * passed as its serialize flag. The map is built outside the lock, so two threads may build it
	 * at once, and the later put replaces the earlier one.
	 */
	private static Map<String, TypedField> getFields (TypeToken<?> typeToken, boolean includeAll)
	{
		Map<String, TypedField> fields;
		synchronized (FieldCache) {
			fields = FieldCache.get (typeToken);
		}
		if (fields != null)
			return fields;
		fields = new HashMap<>(128);
		Type declaredType = typeToken.getType();
		Class<?> declaredClass = typeToken.getRawType();
		while (declaredClass != Object.class && declaredClass != null) {
			for (Field field : declaredClass.getDeclaredFields ()) {
				boolean excluded = Excluder.DEFAULT.excludeField (field, includeAll);
				if (!excluded) {
					field.setAccessible (true);
					fields.put (field.getName (), new TypedField(declaredType, declaredClass, field));
				}
			}
			Type superclass = $Gson$Types.resolve (declaredType, declaredClass, declaredClass.getGenericSuperclass ());
			if (superclass == null)
				break;
			TypeToken superTypeToken = TypeToken.get(superclass);
			declaredType = superTypeToken.getType ();
			declaredClass = superTypeToken.getRawType ();
		}
		synchronized (FieldCache) {
			FieldCache.put (typeToken, fields);
		}
		return fields;
	}

	/**
	 * Returns null when the class is not found, and read then uses the fallback type.
	 */
	private static <T> Class<T> classWithName (String fullName)
	{
		try {
			return (Class<T>)Class.forName (fullName);
		} catch (ClassNotFoundException err) {
			return null;
		}
	}
}
