/*
 * Shared steps for the GUI tests: server() resets the RestServer and clears any Facebook session,
 * launch() starts the routing activity, next() builds the activity it started, and returnResult()
 * feeds a finished screen's result back so routing continues.
 */
package de.belmevan.pulsschlag.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.core.CoreTests;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.RestServer;

/** Steps shared by the login and main screen tests: the REST stand-in and the start routing. */
final class Flow {

    /** The stand-in back at its seed, and no Facebook session left over. */
    static RestServer server() {
        Session.setActiveSession(null);
        return CoreTests.server();
    }

    static ActivityController<PulsschlagActivity> launch() {
        return Robolectric.buildActivity(PulsschlagActivity.class).setup();
    }

    /** Builds the activity that from started last, which must be of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start;
        // with none queued the check below fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Rebuilds the activity, as on rotation, and presses Back on the new instance; returns it. */
    static <T extends Activity> T backAfterRecreation(ActivityController<T> controller) {
        // recreate replaces the instance, so get() must come after it to reach the new one.
        controller.recreate();
        controller.get().onBackPressed();
        // Lets work posted by the Back handling run before the caller checks isFinishing.
        CoreTests.idle();
        return controller.get();
    }

    /** Hands the finished activity's result to the start activity, which routes on when resumed. */
    static void returnResult(ActivityController<PulsschlagActivity> start, Activity finished) {
        // Paused first so the result arrives as it would for a paused activity; resuming then
        // triggers the routing.
        start.pause();
        shadowOf(start.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
        start.resume().postResume();
    }
}
