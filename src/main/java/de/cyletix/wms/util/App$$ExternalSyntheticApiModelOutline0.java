/*
 * Three static helpers: an empty method with no effect, one that builds a NotificationChannel from
 * an id, a name and an importance, and one that registers a BroadcastReceiver on the given App
 * with a flags argument.
 */
package de.cyletix.wms.util;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Intent m(App app, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return app.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
