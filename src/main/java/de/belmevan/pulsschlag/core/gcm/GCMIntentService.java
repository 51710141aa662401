/*
 * Receives push events from the GCM client library: registration and unregistration update the
 * stored device token, and each incoming message's extras go to handleNotification. When another
 * app is on top, a system notification is posted whose tap opens PulsschlagActivity with the
 * badge, target type and target id from the message. When this app is in front, only a
 * badge-update broadcast is sent and nothing is shown. Token writes are posted to the main looper
 * so Preferences is always written on the main thread.
 */
package de.belmevan.pulsschlag.core.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.NumberUtils;

import java.util.List;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Shared source of PendingIntent request codes and notification ids, drawn fresh for each
     * message.
     */
    private static Random random = new Random();

    public GCMIntentService() {
        // Hands the configured sender id to the base class.
        super(Definitions.config().getGcmIdentifier());
    }

    @Override
    protected void onRegistered(Context context, final String registrationId) {
        Log.v(TAG, "Device registered: regId = " + registrationId);
        // registrationId is final so the Runnable can capture it for the write on the main thread.
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                Preferences.general().setDeviceToken(registrationId);
            }
        });
    }

    @Override
    protected void onUnregistered(final Context context, final String regId) {
        Log.v(TAG, "Device is unregistered from GCM, deleting DeviceToken on Client and Server");
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                // Only the local preference is cleared here; null marks the device as having no
                // token.
                Preferences.general().setDeviceToken(null);
            }
        });
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        Bundle extras = intent.getExtras();
        handleNotification(context, extras);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    public void handleNotification(Context context, Bundle extras) {
        Log.v(TAG, "Handle Notification with Extras: " + extras.toString());
        // Every field is read as a String; Bundle.getString gives null for a missing key.
        final String title = extras.getString("title");
        final String message = extras.getString("message");
        final String sound = extras.getString("sound");
        final String badge = extras.getString("badge");

        // Checks whether this app's task is on top to choose between a visible notification and a
        // badge broadcast.
        if (!isInForeground()) {

            String notificationTitle = getApplicationName(context);
            NotificationCompat.Builder builder;
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            Intent mIntent = new Intent(this, PulsschlagActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Intent Extras
            mIntent.putExtra("is_notification", true);
            // Badge and target id arrive as strings and are parsed by NumberUtils before being
            // stored; is_notification marks the launch as coming from a notification.
            mIntent.putExtra("bundle_badge", NumberUtils.parseToInt(badge));
            mIntent.putExtra("bundle_target_type", extras.getString("target_type"));
            mIntent.putExtra("bundle_target_id",
                    NumberUtils.parseToLong(extras.getString("target_id")));

            // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not overwrite the extras of an earlier notification still on screen.
            PendingIntent intent = PendingIntent.getActivity(this, random.nextInt(), mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Content text prefers title and falls back to message when title is null or empty;
            // the app name serves as both title and ticker, and auto-cancel removes the
            // notification once tapped.
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setContentTitle(notificationTitle)
                    .setAutoCancel(true)
                    .setTicker(notificationTitle)
                    .setContentText((!Strings.isNullOrEmpty(title)) ? title : message)
                    .setContentIntent(intent);

            // Any non-empty sound value enables the default notification sound plus vibration; the
            // value itself is not used. The pattern alternates off and on times in milliseconds:
            // wait 500, vibrate 500, wait 500.
            if (!Strings.isNullOrEmpty(sound)) {
                builder.setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(
                        new long[] {
                                500l, 500l, 500l
                        });
            }

            NotificationManager mNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // A random id per message keeps earlier notifications visible instead of replacing
            // them.
            mNotificationManager.notify(random.nextInt(), builder.build());

        } else {
            Log.v(TAG, "Application is in Foreground -> Just handle Badge Update");
            // Title and message are dropped in this branch; only the parsed badge count is
            // broadcast.
            BroadcastUtils.badgeUpdate(context, NumberUtils.parseToInt(badge));
        }

    }

    /**
     * The first task in the list is the most recent, so its top activity's package is compared,
     * ignoring case, with this app's package; an empty list counts as background.
     */
    public boolean isInForeground() {

        // Fetch the Application Activity Lists
        List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);

        // Check if the running Application is equals to the Launch Pad of the Application
        // the first Entry in the List
        return !taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().toString()
                .equalsIgnoreCase(getApplicationContext().getPackageName().toString());
    }

    private static String getApplicationName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }

}
