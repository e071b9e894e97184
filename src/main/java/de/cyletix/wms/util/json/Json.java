/*
 * Converts values to and from JSON text, or to and from gzip-compressed JSON bytes, through Gson.
 * Scalars and decodeModel(String, Class) use one shared Gson that has no model reference handling.
 * Models, lists and maps use complexGson, which adds ModelAdapterFactory: each model object
 * carries its class name, and a repeated instance becomes a back-reference. The byte and stream
 * variants wrap the same complexGson encoding in GZIP streams, and the matching decodeCompressed
 * overload reads the result back.
 */
package de.cyletix.wms.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.cyletix.wms.util.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Facade for Json operations.
 */

public final class Json
{
	public Json ()
	{
	}

	/**
	 * One instance serves every scalar call. It has no ModelAdapterFactory, so no reference
	 * indexes carry over between calls. NaN and infinite values are written as bare tokens instead
	 * of throwing.
	 */
	private static final Gson simpleGson = 
		new GsonBuilder()
			.setDateFormat ("yyyy-MM-dd HH:mm:ss.SSS")
			.serializeSpecialFloatingPointValues ()
			.disableHtmlEscaping ()
			.create ();

	public static void encode (Integer value, Appendable appendable)
	{
		simpleGson.toJson (value, appendable);
	}

	public static void encode (Long value, Appendable appendable)
	{
		simpleGson.toJson (value, appendable);
	}

	public static void encode (Boolean value, Appendable appendable)
	{
		simpleGson.toJson (value, appendable);
	}

	public static void encode (String value, Appendable appendable)
	{
		simpleGson.toJson (value, appendable);
	}

	public static Integer decodeInteger (Reader reader)
	{
		return simpleGson.fromJson(reader, Integer.class);
	}

	public static Long decodeLong (Reader reader)
	{
		return simpleGson.fromJson(reader, Long.class);
	}

	public static Boolean decodeBoolean (Reader reader)
	{
		return simpleGson.fromJson(reader, Boolean.class);
	}

	public static String decodeString (Reader reader)
	{
		return simpleGson.fromJson(reader, String.class);
	}

	public static <T extends Model> T decodeModel (String string, Class<T> modelClass)
	{
		return simpleGson.fromJson(string, modelClass);
	}

	/**
	 * A new Gson is built on every call because its ModelAdapterFactory holds one
	 * ModelAdapterCache that all its adapters share. Each encode or decode therefore starts at
	 * reference index 0, and an index from one call can never resolve in another. Complex map key
	 * serialization writes maps with non-string keys as arrays of key/value pairs.
	 */
	private static Gson complexGson ()
	{
		return new GsonBuilder()
				.enableComplexMapKeySerialization ()
				.setDateFormat ("yyyy-MM-dd HH:mm:ss.SSS")
				.registerTypeAdapterFactory (new ModelAdapterFactory())
				.registerTypeAdapter(File.class, new FileAdapter())
				.disableHtmlEscaping ()
				.serializeSpecialFloatingPointValues ()
				.create();
	}

	public static void encode (Model model, Appendable appendable)
	{
		complexGson().toJson (model, appendable);
	}

	public static void encode (List<?> list, Appendable appendable)
	{
		complexGson().toJson (list, appendable);
	}

	public static void encode (Map<?, ?> map, Appendable appendable)
	{
		complexGson().toJson (map, appendable);
	}

	public static <T extends Model> T decodeModel (Reader reader)
	{
		// The cast selects the Type overload of fromJson. The Model token only selects
		// ModelAdapter, and the "@c" property decides which class is actually built.
		return complexGson().fromJson(reader, (Type)Model.class);
	}

	public static <T> List<T> decodeList (Reader reader, Type listTypeToken)
	{
		return complexGson().fromJson(reader, listTypeToken);
	}

	public static <K,V> Map<K,V> decodeMap (Reader reader, Type mapTypeToken)
	{
		return complexGson().fromJson(reader, mapTypeToken);
	}

	public static byte[] encodeAndCompress (Model model)
	{
		return encodeAndCompress((Object)model);
	}

	public static byte[] encodeAndCompress (List<?> list)
	{
		return encodeAndCompress((Object)list);
	}

	public static byte[] encodeAndCompress (Map<?, ?> map)
	{
		return encodeAndCompress((Object)map);
	}

	private static byte[] encodeAndCompress (Object obj)
	{
		// The gzip stream buffers 8192 bytes and the writer uses the JVM default charset, which
		// the InputStreamReader in decodeCompressed also uses, so both ends must share that
		// default.
		try (ByteArrayOutputStream bOut = new ByteArrayOutputStream()) {
			try (OutputStream gzipOut = new GZIPOutputStream(bOut, 8192);
				 Writer writer = new OutputStreamWriter(gzipOut)) {
				complexGson().toJson(obj, writer);
				// Closing here flushes the writer and writes the gzip trailer before the bytes are
				// copied; without it, toByteArray would return truncated data.
				writer.close();
				return bOut.toByteArray();
			}
		} catch (IOException e) {
			throw new RuntimeException ("Error while encoding/compressing JSON.", e);
		}
	}

	public static void encodeAndCompress (Model model, OutputStream out) throws IOException
	{
		encodeAndCompress((Object)model, out);
	}

	public static void encodeAndCompress (List<?> list, OutputStream out) throws IOException
	{
		encodeAndCompress((Object)list, out);
	}

	public static void encodeAndCompress (Map<?, ?> map, OutputStream out) throws IOException
	{
		encodeAndCompress((Object)map, out);
	}

	private static void encodeAndCompress (Object obj, OutputStream out) throws IOException
	{
		// Closing the writer also finishes the gzip stream and closes the caller's out.
		try (OutputStream gzipOut = new GZIPOutputStream(out, 8192);
			 Writer writer = new OutputStreamWriter(gzipOut)) {
			complexGson ().toJson (obj, writer);
		}
	}

	public static <T extends Model> T decodeCompressedModel (byte[] bytes)
	{
		return decodeCompressed(bytes, Model.class);
	}

	public static <T> List<T> decodeCompressedList (byte[] bytes, Type listTypeToken)
	{
		return decodeCompressed(bytes, listTypeToken);
	}

	public static <K,V> Map<K,V> decodeCompressedMap (byte[] bytes, Type mapTypeToken)
	{
		return decodeCompressed(bytes, mapTypeToken);
	}

	private static <T> T decodeCompressed (byte[] bytes, Type typeToken)
	{
		try (InputStream bIn = new ByteArrayInputStream(bytes)) {
			// Bytes that are not gzip data fail here with an IOException, which is rethrown
			// unchecked below.
			try (InputStream gzipIn = new GZIPInputStream(bIn, 8192);
				 Reader reader = new InputStreamReader(gzipIn)) {
				return complexGson ().fromJson(reader, typeToken);
			}
		} catch (IOException e) {
			throw new RuntimeException ("Error while decompressing/decoding JSON.", e);
		}
	}

	public static <T extends Model> T decodeCompressedModel (InputStream in) throws IOException
	{
		return decodeCompressed(in, Model.class);
	}

	public static <T> List<T> decodeCompressedList (InputStream in, Type listTypeToken) throws IOException
	{
		return decodeCompressed(in, listTypeToken);
	}

	public static <K,V> Map<K,V> decodeCompressedMap (InputStream in, Type mapTypeToken) throws IOException
	{
		return decodeCompressed(in, mapTypeToken);
	}

	private static <T> T decodeCompressed (InputStream in, Type typeToken) throws IOException
	{
		// As with encoding, closing the reader also closes the caller's in.
		try (InputStream gzipIn = new GZIPInputStream(in, 8192);
			 Reader reader = new InputStreamReader(gzipIn)) {
			return complexGson ().fromJson(reader, typeToken);
		}
	}
}
