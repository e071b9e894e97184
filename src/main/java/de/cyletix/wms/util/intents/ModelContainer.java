/*
 * Holds the named models and model lists that an encoder serializes as a single JSON payload.
 */
package de.cyletix.wms.util.intents;

import de.cyletix.wms.util.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ModelContainer implements Model {
	final Map<String, Model> models = new HashMap<>();
	final Map<String, List<? extends Model>> modelLists = new HashMap<>();

	boolean isEmpty() {
		return models.isEmpty() && modelLists.isEmpty();
	}
}
