/*
 * Shared helpers for the tests: start and reset the local REST server, run the main looper, wait
 * with a deadline until a condition holds, run a pending GCM service intent, and log in through
 * HttpClient. await is the core of these, because network answers come back on the main looper, so
 * any wait has to keep idling it.
 */
package de.belmevan.pulsschlag.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.belmevan.pulsschlag.core.config.Definitions;

import de.belmevan.pulsschlag.core.gcm.GCMIntentService;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stub.server.RestServer;

/** The REST stand-in with its seed, a login through the app, and a bounded wait for answers. */
public class CoreTests {

    /** The stand-in on the port of api.baseUrl, back at its seed. */
    public static RestServer server() {
        // The port is taken from the configured base URL, which must name it explicitly, since
        // Uri.getPort gives -1 when the URL has no port.
        RestServer server = RestServer.start(Uri.parse(Definitions.api().getBaseUrl()).getPort());
        // reset puts the data back to its seed, so changes made by an earlier test don't leak into
        // this one.
        server.reset();
        return server;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper (where HTTP answers arrive), its clock going on by 10 ms a round so
     * delayed posts (refresh starts) fire, until done, at most 20 s.
     */
    public static void await(BooleanSupplier done) {
        // The deadline is real time, while each round moves the looper clock by only 10 ms; the 5
        // ms sleep lets background threads deliver their answers. The condition is checked once
        // more after the loop, so a success in the last round still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** Runs the intent that the GCM stand-in sent to the app's service, as the host would. */
    public static void runGcmService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service's handling runs directly on the test thread, not on a worker thread of the
        // service.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Waits until HttpClient has logged a failed request; the caller's handler runs right after. */
    public static void awaitFailedRequest() {
        // ShadowLog keeps the logs for the whole test, so a failure logged earlier in the same
        // test already satisfies this wait.
        await(() -> ShadowLog.getLogsForTag("HttpClient").stream().anyMatch(log -> log.msg.startsWith("Failure on Request")));
    }

    /**
     * Logs in through the app's HttpClient and waits for success; the server must be running. A
     * failure throws an AssertionError from the handler, which runs on the main looper inside
     * await and so stops the test.
     */
    public static void login(String email, String password) {
        final AtomicBoolean done = new AtomicBoolean();
        HttpClient.shared().login(email, password, new ResponseHandler<Void>() {
            @Override public void onSuccess(Void response) { done.set(true); }
            @Override public void onFailure(Throwable throwable) { throw new AssertionError(throwable); }
        });
        await(done::get);
    }
}
