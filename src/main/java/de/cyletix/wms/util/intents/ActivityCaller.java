/*
 * Builds an intent like IntentEncoder and starts the target activity for a result under
 * requestCode.
 */
package de.cyletix.wms.util.intents;

import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.ResultHandler;

public class ActivityCaller extends AbstractEncoder<ActivityCaller> {
	private final BaseActivity<?> activity;
	public final ResultHandler<IntentDecoder> handler;
	private final int requestCode;

	public ActivityCaller(BaseActivity<?> activity, Class<?> activityClass, int requestId, ResultHandler<IntentDecoder> handler) {
		super(activity, activityClass);
		this.activity = activity;
		this.requestCode = requestId;
		this.handler = handler;
	}

	public void call() {
		activity.startActivityForResult(finish(), requestCode);
		// Resetting after the start lets the same caller build and send a fresh request.
		reset();
	}
}
