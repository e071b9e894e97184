/*
 * Per-Gson reference state: written instances mapped by identity to indexes, and read objects kept
 * in index order.
 */
package de.cyletix.wms.util.json;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

class ModelAdapterCache
{
	final Map<Object, Integer> indexes;
	final List<Object> objects;

	ModelAdapterCache ()
	{
		indexes = new IdentityHashMap<>();
		objects = new ArrayList<>();
	}
}
