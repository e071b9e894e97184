package de.cyletix.wms.util.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

/**
 * Writes a File as its path string and reads it back from that string.
 */
class FileAdapter extends TypeAdapter<File>
{
	public void write (JsonWriter out, File value) throws IOException
	{
		if (value == null)
			out.nullValue ();
		else
			out.value (value.getPath ());
	}

	public File read (JsonReader in) throws IOException
	{
		if (in.peek () == JsonToken.NULL) {
			in.nextNull ();
			return null;
		}
		return new File (in.nextString ());
	}
}
