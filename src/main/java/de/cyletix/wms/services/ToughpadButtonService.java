/*
 * Relays hardware button events, which arrive as queued work intents, to a single static listener.
 * A button or state extra of -1 (absent) drops the event, and the callback is posted to the main
 * loop.
 */
package de.cyletix.wms.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.cyletix.wms.util.async.Async;

public class ToughpadButtonService extends JobIntentService {

    //region listener
    /**
     * Listener for hardware button events.
     */
    public interface Listener{
        void handleAppButton(int button, int state);
    }

    /**
     * Static and shared across every instance; setListener replaces it, and null clears it.
     */
    private static Listener listener;

    //endregion

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // -1 is the default when an extra is absent, so events that lack a button or a state are
        // dropped.
        final int button = intent.getIntExtra("button", -1);
        final int state = intent.getIntExtra("state", -1);
        if (button != -1 && state != -1)
            handleAppButton(button, state);

    }

    //region handle hardware button

    private void handleAppButton(int button, int state){
        // Copying to a local keeps a setListener(null) made after the check from causing a null
        // call on the main loop.
        final Listener listener = ToughpadButtonService.listener;
        if (listener != null)
            Async.runOnMainLoop(()-> listener.handleAppButton(button, state));
    }

    public static void setListener(Listener listener){
        ToughpadButtonService.listener = listener;
    }

    //endregion
}
