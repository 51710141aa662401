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

import de.belmevan.pulsschlag.PulsschlagActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushInBackgroundPostsNotificationThatOpensTheTarget() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Ben gefällt dein Beitrag").putExtra("badge", "3")
                .putExtra("target_type", "document").putExtra("target_id", "101");
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PulsschlagActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_notification", false));
        assertEquals("document", open.getStringExtra("bundle_target_type"));
        assertEquals(101L, open.getLongExtra("bundle_target_id", 0));
        assertEquals(3, open.getIntExtra("bundle_badge", 0));
    }
}
