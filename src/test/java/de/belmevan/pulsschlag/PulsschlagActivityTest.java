/*
 * Starts PulsschlagActivity under Robolectric and reads which activity it started, through the
 * shadow's next started intent. One test runs with no stored login and expects LoginActivity. The
 * other stores a login and marks the intro unavailable, then expects MainActivity with a true
 * "preload" extra.
 */
package de.belmevan.pulsschlag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start routes to the login screen, or, when logged in, to the main screen with "preload". */
@RunWith(RobolectricTestRunner.class)
public class PulsschlagActivityTest {

    @Test
    public void notLoggedInStartsLogin() {
        PulsschlagActivity start = Robolectric.buildActivity(PulsschlagActivity.class).setup().get();

        // getNextStartedActivity returns the intent the activity passed to startActivity during
        // setup; its component names the target class.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInStartsMainWithPreload() {
        // Login and intro flag are set before the activity is built, because the routing happens
        // during setup.
        Preferences.general().loginWithEmailAndPassword("anna@example.org", "geheim1", "token");
        Preferences.general().setIntroAvailable(false);
        PulsschlagActivity start = Robolectric.buildActivity(PulsschlagActivity.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("preload", false));
    }
}
