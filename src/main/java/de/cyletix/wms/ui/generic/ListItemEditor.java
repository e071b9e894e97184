/*
 * Contract for editor activities opened by ListActivity: the item arrives under LIST_ITEM, and
 * returnListItem sends the edited item back under that key with RESULT_OK before finishing.
 */
package de.cyletix.wms.ui.generic;

import android.app.Activity;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

public interface ListItemEditor<T extends Model> {

	String LIST_ITEM = "list item";

	default T getEditedListItem(final IntentDecoder intent) {
		return intent.getModel(LIST_ITEM);
	}

	default void returnListItem(final Activity activity, final T item) {
		final IntentEncoder intent = new IntentEncoder().put(LIST_ITEM, item);
		activity.setResult(Activity.RESULT_OK, intent.finish());
		activity.finish();
	}

}
