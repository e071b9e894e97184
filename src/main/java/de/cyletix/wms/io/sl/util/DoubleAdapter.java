package de.cyletix.wms.io.sl.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads Service Layer numbers that come as JSON numbers or as numeric strings (an empty string is
 * null), and writes values JSON cannot hold, NaN and the infinities, as null.
 */
public class DoubleAdapter extends TypeAdapter<Double> {

    @Override
    public void write(JsonWriter out, Double value) throws IOException {
        if (value == null || value.isNaN() || value.isInfinite()) {
            out.nullValue();
        } else {
            out.value(value.doubleValue());
        }
    }

    @Override
    public Double read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // nextString also accepts a number token and returns its text.
        String text = in.nextString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + text, e);
        }
    }
}
