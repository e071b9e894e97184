/*
 * Reads values written by IntentEncoder or ActivityCaller back out of an Intent, and decodes the
 * compressed model container once, in the constructor.
 */
package de.cyletix.wms.util.intents;

import android.content.Intent;
import android.os.Parcelable;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.json.Json;

import java.util.Date;
import java.util.List;

public class IntentDecoder {
	private final ModelContainer container;
	public final Intent intent;

	public IntentDecoder(Intent intent) {
		this.intent = intent;
		byte[] bytes = intent.getByteArrayExtra(AbstractEncoder.MODELS);
		// A missing MODELS extra means the encoder had no models; container then stays null, and
		// getModel and getModelList return null.
		this.container = bytes == null ? null : (ModelContainer) Json.decodeCompressedModel(bytes);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return intent.getBooleanExtra(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return intent.getIntExtra(name, defaultValue);
	}

	public double getDouble(String name, double defaultValue) {
		return intent.getDoubleExtra(name, defaultValue);
	}

	public String getString(String name) {
		return intent.getStringExtra(name);
	}

	/**
	 * Dates and enums were stored as Serializable extras; the unchecked cast means a mismatched
	 * type only shows up as a ClassCastException at the caller.
	 */
	public <T extends Date> T getDate(String name) {
		return (T) intent.getSerializableExtra(name);
	}

	public <T extends Enum<?>> T getEnum(String name) {
		return (T) intent.getSerializableExtra(name);
	}

	public <T extends Parcelable> T getParcelable(String name) {
		return intent.getParcelableExtra(name);
	}

	public <T extends Model> T getModel(String name) {
		return (T) (container == null ? null : container.models.get(name));
	}

	public <T extends Model> List<T> getModelList(String name) {
		// The double cast only relabels the element type of the stored list; the elements are not
		// checked.
		return (List<T>) (List) (container == null ? null : container.modelLists.get(name));
	}


}
