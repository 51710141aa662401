/*
 * Prepares a logged-in, push-registered device in setup, then checks the two ways the registration
 * is dropped. Setup waits first for the app to store a device token. It then waits for the server
 * to hold a device under that token, tied to user 1 with lottery notifications on. Both tests then
 * wait for the server to delete that device.
 */
package de.belmevan.pulsschlag.core.config;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.gcm.GCMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.RestServer;

/** Push registration and logout through Preferences and the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RestServer server;
    private String token;

    @Before
    public void registeredWhileLoggedIn() {
        server = CoreTests.server();
        CoreTests.login("anna@example.org", "geheim1");
        new GCMService(app).registerDevice();
        // registerDevice only starts the GCM service intent; running that intent here is what
        // produces the token.
        CoreTests.runGcmService();
        await(() -> Preferences.general().getDeviceToken() != null);
        token = Preferences.general().getDeviceToken();
        await(() -> server.state().deviceOf(token) != null);
        // The server keeps device fields as strings, so user 1 is compared as "1".
        assertEquals("1", server.state().deviceOf(token).get("user"));
        assertEquals("1", server.state().deviceOf(token).get("notification_lottery"));
    }

    @Test
    public void logoutDeletesDeviceOnServerAndForgetsLogin() {
        Preferences.general().logout();
        // The local login state is checked at once after logout, while the deletion on the server
        // is awaited, because it arrives later.
        assertFalse(Preferences.general().isLoggedIn());
        assertNull(Preferences.general().getPassword());
        assertNull(Preferences.me());
        await(() -> server.state().deviceOf(token) == null);
    }

    @Test
    public void unregisteringDeletesDeviceOnServer() {
        new GCMService(app).unregisterDevice();
        CoreTests.runGcmService();
        await(() -> server.state().deviceOf(token) == null);
        assertNull(Preferences.general().getDeviceToken());
    }
}
