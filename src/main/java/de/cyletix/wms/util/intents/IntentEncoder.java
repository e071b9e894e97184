/*
 * Concrete AbstractEncoder that just builds the Intent; the no-argument form sets no target class.
 */
package de.cyletix.wms.util.intents;

import android.content.Context;

public class IntentEncoder extends AbstractEncoder<IntentEncoder> {
	public IntentEncoder(Context context, Class<?> activityClass) {
		super(context, activityClass);
	}

	public IntentEncoder() {
	}
}
