/*
 * Schedules and shows MTPN task reminders through AlarmManager. Each run of the schedule path
 * first books its own next run, recreates the notification channel, and cancels the task alarms
 * booked last time. When the option is on, it then loads the tasks and sets one wakeup alarm per
 * future task, storing the compressed task in the alarm's extras. When such an alarm goes off,
 * this receiver rebuilds the task and posts a notification that opens either the login screen or
 * the task screen.
 */
package de.cyletix.wms.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.LoginActivity;
import de.cyletix.wms.ui.mtpn.MtpnExecutionActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentEncoder;
import de.cyletix.wms.util.json.Json;

import java.util.Date;
import java.util.List;

public class NotificationActionReceiver extends BroadcastReceiver
{

    //region Constants

    public  static final String ACTION_SCHEDULE = "schedule";

    /**
     * Fire intents differ from the schedule intent only by this action, so the task alarm booked
     * with request code 0 never matches the self-rescheduling alarm, which also uses code 0.
     */
    private static final String ACTION_FIRE = "fire";

    private static final String EXTRAS = "extras";
    private static final String CHANNEL = "channel";
    /**
     * Old channel ids, kept only so setupNotificationChannels can delete them.
     */
    private static final String _CHANNEL_MTPN_OLD = "mtpn";
    private static final String _CHANNEL_MTPN_OLD2 = "mtpn2";

    private static final String CHANNEL_MTPN = "mtpn3";
    private static final String MTPN_TASK = "task";

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long RESCHEDULE_INTERVAL = 30 * 60 * 1000; // at least once every 30mins.

    /**
     * Android reads this as alternating off/on times in ms: start at once, buzz 100, pause 100,
     * buzz 250, pause 100, buzz 250.
     */
    private static final long[] NOTIFICATION_VIBRATION = new long[]
            { 0, 100, 100, 250, 100, 250 };

    private static final int NOTIFICATION_COLOR = Color.YELLOW;

    //endregion

    //region Broadcast Receiver

    @Override
    public void onReceive(Context context, Intent receivedIntent)
    {
        String action = receivedIntent.getAction();

        // A broadcast with no action is ignored.
        if (action == null) { return; }

        switch (action)
        {
            case ACTION_SCHEDULE:
                // goAsync keeps the broadcast alive after onReceive returns, until finish is
                // called.
                final PendingResult result = goAsync();
                // Calling finish on error as well makes sure the pending broadcast is always
                // completed, whether scheduling succeeds or fails.
                ExceptionHandler exceptionHandler = e ->
                {
                    Logger.error(e);
                    result.finish();
                };

                Async.run(() -> scheduleNotifications(context, result::finish, exceptionHandler), null, exceptionHandler);
                break;

            case ACTION_FIRE:
                Bundle extras = receivedIntent.getBundleExtra(EXTRAS);
                fireNotification(context, extras);
                break;
        }
    }

    //endregion

    //region Scheduling

    public static void scheduleNotifications(Context context)
    {
        // Entry point for in-app callers: there is no broadcast to finish, so success needs no
        // callback and errors are only logged.
        Async.run(() -> scheduleNotifications(context, null, Logger::error), null, Logger::error);
    }

    /**
     * Step order matters: the next run is booked first, so a failure in a later step still leaves
     * the 30-minute cycle in place. Old alarms are cancelled before new ones are set, so tasks
     * that have since been removed don't fire.
     */
    private static void scheduleNotifications(Context context, Runnable onSuccess, ExceptionHandler onError)
    {
        NotificationManager nm = getNotificationManager(context);
        if (nm == null) { throw new RuntimeException("Couldn't get NotificationManager."); }

        AlarmManager am = getAlarmManager(context);
        if (am == null) { throw new RuntimeException("Couldn't get AlarmManager."); }

        scheduleNextScheduling(context, am);
        setupNotificationChannels(context, nm);
        cancelNotifications(context, am);

        // Schedule MTPN notifications.
        if (Options.opts.mtpnNotifications)
            scheduleMtpnNotifications(context, am, onSuccess, onError);

        else Util.run(onSuccess);
    }

    private static void scheduleNextScheduling(Context context, AlarmManager am)
    {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(ACTION_SCHEDULE);

        // FLAG_UPDATE_CURRENT with a fixed request code means every call reuses one PendingIntent,
        // so AlarmManager.set replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        // Elapsed-realtime time counts from boot and ignores wall-clock changes, and the WAKEUP
        // type wakes the device to deliver it.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESCHEDULE_INTERVAL, pendingIntent);
    }

    private static Intent newNotificationIntent(Context context, Bundle extras)
    {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(ACTION_FIRE);
        // Extras are ignored when PendingIntents are matched, so intents that differ only in
        // extras match each other; tasks are told apart only by request code.
        intent.putExtra(EXTRAS, extras);

        return intent;
    }

    //region Channels

    private static void setupNotificationChannels(Context context, NotificationManager notificationManager)
    {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.deleteNotificationChannel(_CHANNEL_MTPN_OLD);
            notificationManager.deleteNotificationChannel(_CHANNEL_MTPN_OLD2);

            // Calling createNotificationChannel again with an existing id doesn't change its
            // importance, lights or vibration, so changing those settings needs a new id; the
            // older ids are deleted above.
            NotificationChannel mtpn = new NotificationChannel(
                    CHANNEL_MTPN, context.getString(R.string.notification_channel_name_mtpn), NotificationManager.IMPORTANCE_HIGH);

            mtpn.setDescription(context.getString(R.string.notification_channel_description_mtpn));
            mtpn.enableLights(true);
            mtpn.setLightColor(NOTIFICATION_COLOR);
            mtpn.enableVibration(true);
            mtpn.setVibrationPattern(NOTIFICATION_VIBRATION);

            notificationManager.createNotificationChannel(mtpn);
        }
    }

    //endregion

    //endregion

    //region Cancellation

    private static void cancelNotifications(Context context, AlarmManager alarmManager)
    {
        // Null extras are fine here, because extras don't take part in matching, so this intent
        // matches every task alarm booked earlier.
        Intent intent = newNotificationIntent(context, null);

        // Looks up request codes 0, 1, 2, … and stops at the first one with no PendingIntent. For
        // example, tasks booked as 0, 1 and 2 are cancelled, and the loop ends at 3. This depends
        // on scheduleMtpnNotifications assigning codes with no gaps.
        for (int i = 0; i < Integer.MAX_VALUE; i++)
        {
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, i, intent, pendingIntentFlags(PendingIntent.FLAG_NO_CREATE));

            if (pendingIntent == null)
                return;

            alarmManager.cancel(pendingIntent);
        }
    }

    //endregion

    //region MTPN

    private static void scheduleMtpnNotifications(Context context, AlarmManager alarmManager, Runnable onSuccess, ExceptionHandler onError)
    {
        // Tasks are fetched asynchronously, and alarms are then set on a background job. onError
        // covers both the fetch and the scheduling, and onSuccess runs only after scheduling.
        B1IO.in().getMtpnTasks(tasks -> Async.run(() ->
                scheduleMtpnNotifications(context, alarmManager, tasks), onSuccess, onError), onError);
    }

    private static void scheduleMtpnNotifications(Context context, AlarmManager alarmManager, List<Task> tasks)
    {
        // i advances only for tasks that get a PendingIntent, so request codes stay contiguous
        // from 0, which the cancel loop needs.
        int i = 0;
        for (Task task : tasks)
        {
            if(task.nextExecutionDate == null)
                continue;

            Bundle extras = new Bundle();
            extras.putString(CHANNEL, CHANNEL_MTPN);
            // The whole task travels in the alarm, so firing needs no fetch.
            extras.putByteArray(MTPN_TASK, Json.encodeAndCompress(task));

            // The PendingIntent is created before the date check, so past tasks still take a
            // request code, which keeps the sequence free of gaps.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i++, newNotificationIntent(context, extras), pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

            // Without a time, only the date is used.
            Date date = task.nextExecutionTime == null ? task.nextExecutionDate : Util.addDateAndTime(task.nextExecutionDate, task.nextExecutionTime);

            // If the task is for a past date, don't schedule/notify.
            if(date.compareTo(new Date()) > 0)
            {
                Logger.debug("Scheduling MTPN notification for: " + date);
                // RTC_WAKEUP uses wall-clock time, matching the task's date, and wakes the device.
                alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
            }
        }
    }

    //endregion

    //region Firing

    private void fireNotification(Context context, Bundle extras)
    {
        String channel = extras.getString(CHANNEL);
        if (channel == null) { Util.error(new Exception("Received notification intent with no CHANNEL.")); return; }

        if (CHANNEL_MTPN.equals(channel))
        {
            // A missing or undecodable payload gives null, which is reported and then skipped.
            Task task = Json.decodeCompressedModel(extras.getByteArray(MTPN_TASK));
            if (task == null) { Util.error("Received MTPN notification with no MTPN_TASK."); return; }
            Logger.debug("Firing MTPN notification.");

            // Without a stored login, the notification opens the login screen instead of the task.
            Intent intent = RuntimeStorage.get().getLogin() == null
                ? new Intent(context, LoginActivity.class)
                : new IntentEncoder(context, MtpnExecutionActivity.class).put("task", task).finish();

            // A fixed request code 0 means this content intent is updated in place each time, not
            // kept once per task.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

            // On API 26 and above, the channel settings govern vibration and lights, and these
            // builder values apply only below that.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MTPN)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(context.getString(R.string.notification_title_mtpn))
                    .setContentText(context.getString(R.string.notification_text_mtpn, task.type.name,
                                task.name == null ? "" : task.name, task.object.getMTObjectName()))
                    .setVibrate(NOTIFICATION_VIBRATION)
                    .setLights(NOTIFICATION_COLOR, 500, 750)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
            // Notification id 0 is fixed, so a new MTPN notification replaces the one already
            // shown.
            nmc.notify(0, builder.build());
        }
        else
            Util.error("Unknown notification channel: " + channel);
    }

    //endregion

    //region Private helpers

    private static AlarmManager getAlarmManager(Context context)
    {
        // Returns null after reporting; scheduleNotifications turns a null into an exception.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(am == null) { Util.error("Couldn't get AlarmManager."); }

        return am;
    }
    private static NotificationManager getNotificationManager(Context context)
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm == null) { Util.error("Couldn't get NotificationManager."); }

        return nm;
    }

    /**
     * FLAG_IMMUTABLE exists from API 23, so it is added only there; for example,
     * FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
     */
    private static int pendingIntentFlags(int flags)
    {
        if (Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        return flags;
    }

    //endregion

}
