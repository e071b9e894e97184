/*
 * Fluent builder for an Android Intent. Boolean, number, String, Date, Enum and Parcelable values
 * go straight into extras. Model objects and lists are collected in a ModelContainer and written
 * by finish() as one compressed JSON byte array under MODELS. T is the concrete subclass, so put
 * calls can be chained, and IntentDecoder reads both kinds of value back.
 */
package de.cyletix.wms.util.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.json.Json;

import java.util.Date;
import java.util.List;

/**
 * @see IntentEncoder
 * @see ActivityCaller
 */
abstract class AbstractEncoder<T> {
	static final String MODELS = "models";
	private final ModelContainer container = new ModelContainer();
	private final Context context;
	private final Class<?> activityClass;
	private Intent intent;

	public AbstractEncoder() {
		this.context = null;
		this.activityClass = null;
		reset();
	}

	public AbstractEncoder(Context context, Class<?> activityClass) {
		this.context = context;
		this.activityClass = activityClass;
		reset();
	}

	/**
	 * Prepare this encoder for re-use by starting a new intent.
	 */
	public void reset() {
		intent = new Intent();
		container.models.clear();
		container.modelLists.clear();
	}

	/**
	 * Models are encoded only here, so changes made to a stored model before finish are included;
	 * the intent is not reset, so call reset() before building another one.
	 */
	public Intent finish() {
		// The no-argument constructor leaves context null, so no target class is set.
		if (context != null) {
			intent.setClass(context, activityClass);
		}
		if (!container.isEmpty()) {
			intent.putExtra(MODELS, Json.encodeAndCompress(container));
		}
		return intent;
	}

	public T put(String name, boolean value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, int value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, double value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, String value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, Date value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, Enum<?> value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, Parcelable value) {
		intent.putExtra(name, value);
		return (T) this;
	}

	public T put(String name, Model value) {
		// Null models and lists are skipped, so the decoder returns null for that name.
		if (value != null) {
			container.models.put(name, value);
		}
		return (T) this;
	}

	public T put(String name, List<? extends Model> modelList) {
		if (modelList != null) {
			container.modelLists.put(name, modelList);
		}
		return (T) this;
	}

}
