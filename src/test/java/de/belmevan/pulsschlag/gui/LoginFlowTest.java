/*
 * Tests the start routing and both login paths under Robolectric against a RestServer reset in
 * setUp: e-mail login with device registration, a late login answer, Facebook login of an unknown
 * account through the registration form, the registration link and the intro. Tests move between
 * screens with Flow's launch, next and returnResult, and check outcomes through Preferences,
 * result codes and server.state(). tearDown clears any Facebook session so it does not carry into
 * later tests.
 */
package de.belmevan.pulsschlag.gui;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static de.belmevan.pulsschlag.core.CoreTests.idle;
import static de.belmevan.pulsschlag.core.CoreTests.login;
import static de.belmevan.pulsschlag.core.CoreTests.runGcmService;
import static de.belmevan.pulsschlag.gui.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.fragments.login.FacebookRegistrationFragment;
import de.belmevan.pulsschlag.util.FacebookUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.RestServer;

/** Start routing, e-mail login, Facebook registration and intro. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private RestServer server;

    @Before
    public void setUp() {
        server = server();
    }

    /** The Facebook stand-in keeps an opened token for the whole process; later tests start without it. */
    @After
    public void tearDown() {
        // Skipped when no session was set; closing also clears the cached token.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    @Test
    public void emailLoginReachesMainAndRegistersTheDevice() {
        // With the intro off, the start activity is expected to route to LoginActivity.
        Preferences.general().setIntroAvailable(false);
        ActivityController<PulsschlagActivity> start = launch();
        // The host runs the REGISTRATION intent that the GCM stand-in sent: the id is stored, not yet sent.
        runGcmService();
        await(() -> Preferences.general().getDeviceToken() != null);
        // Kept to look the device up on the server after login.
        String token = Preferences.general().getDeviceToken();
        LoginActivity login = next(start.get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.login)).setText("anna@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("geheim1");
        login.findViewById(R.id.submit).performClick();

        // The login answer arrives asynchronously; the activity finishes only then, with
        // RESULT_OK.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Anna Berger", Preferences.me().getName());
        // The start activity receives the login result and routes on to MainActivity.
        returnResult(start, login);
        MainActivity main = next(start.get(), MainActivity.class);
        assertFalse(main.isFinishing());
        // Registration reaches the server after login, under user "1" and with comment
        // notifications on.
        await(() -> server.state().deviceOf(token) != null);
        assertEquals("1", server.state().deviceOf(token).get("user"));
        assertEquals("1", server.state().deviceOf(token).get("notification_comment"));
    }

    @Test
    public void loginAnswerAfterTheScreenIsGoneIsDropped() {
        // Built directly, without the start activity, since only the late answer matters here.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.login)).setText("anna@example.org");
        ((EditText) login.get().findViewById(R.id.password)).setText("geheim1");
        login.get().findViewById(R.id.submit).performClick();
        // The screen is torn down before the answer is awaited.
        login.pause().stop().destroy();

        // The answer is stored, and the handler meets no screen.
        await(() -> Preferences.me() != null);
        // Runs the remaining posted work, which must reach no destroyed screen without failing the
        // test.
        idle();
        assertTrue(Preferences.general().isLoggedIn());
    }

    @Test
    public void backAfterRecreationCancelsTheLogin() {
        LoginActivity login = backAfterRecreation(Robolectric.buildActivity(LoginActivity.class).setup());
        assertTrue(login.isFinishing());
        // Back on the recreated instance must cancel, not report success.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void emptyFieldsGiveToast() {
        LoginActivity login = next(launch().get(), LoginActivity.class);
        login.findViewById(R.id.submit).performClick();

        assertEquals(login.getString(R.string.toast_login_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookUnknownUserRegistersAndLogsIn() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS fix let the form preselect the nearest realm, Graz
        // here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location nearGraz = new Location(LocationManager.GPS_PROVIDER);
        nearGraz.setLatitude(47.07);
        nearGraz.setLongitude(15.44);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, nearGraz);

        LoginActivity login = next(launch().get(), LoginActivity.class);
        // The stand-in's default Facebook token belongs to no account: code 1003.
        login.findViewById(R.id.facebook_login).performClick();
        await(() -> login.getSupportFragmentManager().findFragmentById(R.id.fullscreen_frame) instanceof FacebookRegistrationFragment);

        ListView realms = (ListView) login.findViewById(R.id.facebook_registration_realms);
        await(() -> realms.getCount() > 0);
        assertEquals("Graz", realms.getItemAtPosition(realms.getCheckedItemPosition()).toString());
        ((EditText) login.findViewById(R.id.facebook_registration_query)).setText("lin");
        await(() -> realms.getCount() == 1 && "Linz".equals(realms.getItemAtPosition(realms.getCheckedItemPosition()).toString()));

        login.findViewById(R.id.facebook_registration_female).performClick();
        login.findViewById(R.id.facebook_registration_submit).performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Preferences.general().isLoggedInWithFacebook());
        // The female choice is stored in the profile, as isMale() shows.
        assertFalse(Preferences.me().isMale());
    }

    @Test
    public void facebookActionOnACachedTokenRunsOnce() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opening stores the token in the cache.
        Session.openActiveSession(login, true, null);
        // As after a restart: the token is loaded from the cache, the session not yet open.
        Session.setActiveSession(new Session(login));
        final List<String> tokens = new ArrayList<>();
        // The handler must run exactly once for this cached token; a failure callback fails the
        // test.
        FacebookUtils.login(login, new FacebookUtils.FacebookHandler() {
            @Override public void onAction(String accessToken) { tokens.add(accessToken); }
            @Override public void onFailure(FacebookUtils.FacebookException exception) { throw new AssertionError(exception); }
        });
        // Checked right after the call returns, so the action has to run synchronously.
        assertEquals(1, tokens.size());
    }

    @Test
    public void registrationLinkOpensConfiguredPage() {
        LoginActivity login = next(launch().get(), LoginActivity.class);
        login.findViewById(R.id.registration).performClick();

        WebViewActivity web = next(login, WebViewActivity.class);
        // The WebView is the first child of the content root.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Definitions.config().getRegistrationLinkForNewUsers(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void introOkRoutesToMain() {
        // The intro stays on here, so the logged-in account is routed to IntroActivity first.
        login("ben@example.org", "geheim2");
        ActivityController<PulsschlagActivity> start = launch();
        IntroActivity intro = next(start.get(), IntroActivity.class);
        intro.findViewById(R.id.intro_continue).performClick();

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        // Continuing switches the intro off for later starts.
        assertFalse(Preferences.general().isIntroAvailable());
        returnResult(start, intro);
        next(start.get(), MainActivity.class);
    }
}
