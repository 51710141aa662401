/*
 * Feeds a push intent straight into GCMIntentService while the ActivityManager reports a chosen
 * set of running tasks, then reads the notifications the service posted. The first test then
 * follows the notification's saved intent. PulsschlagActivity, created with that intent after a
 * login, starts MainActivity, which must end up showing the pushed post's details.
 */
package de.belmevan.pulsschlag.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.widget.TextView;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a like push for post 101 while these tasks run; returns the posted notifications. */
    private static List<Notification> push(List<ActivityManager.RunningTaskInfo> tasks) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager hands these tasks to the service as the running ones: here
        // either another app's task or none at all.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);

        // Push extras arrive as strings; the notification's intent must carry the badge as an int
        // and the target id as a long, as asserted below.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Ben gefällt dein Beitrag").putExtra("badge", "3")
                .putExtra("target_type", "document").putExtra("target_id", "101");
        // onHandleIntent is called directly, so the notification has been posted when it returns.
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensThePost() {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("org.example.other", "org.example.other.Main");

        List<Notification> posted = push(Collections.singletonList(other));
        assertEquals(1, posted.size());
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
        // what a tap would start.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PulsschlagActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_notification", false));
        assertEquals("document", open.getStringExtra("bundle_target_type"));
        assertEquals(101L, open.getLongExtra("bundle_target_id", 0));
        assertEquals(3, open.getIntExtra("bundle_badge", 0));

        // tapped while logged in: PulsschlagActivity hands the extras to MainActivity, which opens the post
        CoreTests.server();
        CoreTests.login("anna@example.org", "geheim1");
        Preferences.general().setIntroAvailable(false);
        // Only create() runs here, and the activity already starts MainActivity during it; the
        // started intent carries the push extras on.
        Intent main = shadowOf(Robolectric.buildActivity(PulsschlagActivity.class, open).create().get()).getNextStartedActivity();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The post counts as opened once the detail title view exists and shows post 101's title
        // from the server seed.
        CoreTests.await(() -> activity.findViewById(R.id.details_title) != null
                && "Sommerabend am Stephansplatz".equals(((TextView) activity.findViewById(R.id.details_title)).getText().toString()));
    }

    @Test
    public void pushWithNoRunningTaskStillNotifies() {
        assertEquals(1, push(Collections.emptyList()).size());
    }
}
