package de.belmevan.pulsschlag.core.config;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.gcm.GCMIntentService;
import de.belmevan.pulsschlag.core.gcm.GCMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.RestServer;

/** Push registration (job 12) and logout (job 13) through Preferences and the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RestServer server;
    private String token;

    /** Runs the intent the GCM stand-in sent to the app's service. */
    private void runGcmService() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Before
    public void registeredWhileLoggedIn() {
        server = CoreTests.server();
        CoreTests.login("anna@example.org", "geheim1");
        new GCMService(app).registerDevice();
        runGcmService();
        await(() -> Preferences.general().getDeviceToken() != null);
        token = Preferences.general().getDeviceToken();
        await(() -> server.state().deviceOf(token) != null);
        assertEquals("1", server.state().deviceOf(token).get("user"));
        assertEquals("1", server.state().deviceOf(token).get("notification_lottery"));
    }

    @Test
    public void logoutDeletesDeviceOnServerAndForgetsLogin() {
        Preferences.general().logout();
        assertFalse(Preferences.general().isLoggedIn());
        assertNull(Preferences.general().getPassword());
        assertNull(Preferences.me());
        await(() -> server.state().deviceOf(token) == null);
    }

    @Test
    public void unregisteringDeletesDeviceOnServer() {
        new GCMService(app).unregisterDevice();
        runGcmService();
        await(() -> server.state().deviceOf(token) == null);
        assertNull(Preferences.general().getDeviceToken());
    }
}
