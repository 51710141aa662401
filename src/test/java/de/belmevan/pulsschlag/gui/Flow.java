package de.belmevan.pulsschlag.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stub.server.RestServer;

/** Steps shared by the login and main screen tests: the REST stand-in and the start routing. */
final class Flow {

    /** The stand-in at the configured port, back at its seed, and no Facebook session left over. */
    static RestServer server() {
        RestServer server = RestServer.start(URI.create(Definitions.api().getBaseUrl()).getPort());
        server.reset();
        Session.setActiveSession(null);
        return server;
    }

    /** Runs the main looper until done (HTTP answers arrive there), at most 20 s. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static void login(String email, String password) {
        final boolean[] done = new boolean[1];
        HttpClient.shared().login(email, password, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                done[0] = true;
            }

            @Override
            public void onFailure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        waitFor(() -> done[0]);
    }

    static ActivityController<PulsschlagActivity> launch() {
        return Robolectric.buildActivity(PulsschlagActivity.class).setup();
    }

    /** Builds the activity that from started last, which must be of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result to the start activity, which routes on when resumed. */
    static void returnResult(ActivityController<PulsschlagActivity> start, Activity finished) {
        start.pause();
        shadowOf(start.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
        start.resume().postResume();
    }
}
