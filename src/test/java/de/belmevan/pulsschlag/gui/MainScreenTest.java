/*
 * Robolectric tests of the main screen's navigation bar, sliding menu, settings list, badge
 * polling and logout, each driven by real clicks and broadcasts. setUp must run in its order: the
 * stub server and the login come first, and the intro flag is set before launch. Only then are the
 * start activity launched and MainActivity taken from it, so every test begins on a logged-in main
 * screen. The helpers read the content frame's fragment and the bar title; results that arrive
 * later are waited for with await or idle. Some tests build a second MainActivity to check
 * stopping, restarting and recreation, reading private fields by reflection.
 */
package de.belmevan.pulsschlag.gui;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static de.belmevan.pulsschlag.core.CoreTests.idle;
import static de.belmevan.pulsschlag.core.CoreTests.login;
import static de.belmevan.pulsschlag.gui.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.profile.NotificationOptionsFragment;
import de.belmevan.pulsschlag.gui.fragments.profile.OptionsFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.RestServer;

/** Navigation bar, menu, settings and logout of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Stub REST server; the push and logout tests read its state to see what the app sent.
     */
    private RestServer server;
    /**
     * Launched start activity; logout hands MainActivity's result back to it so it can go on to
     * LoginActivity.
     */
    private ActivityController<PulsschlagActivity> start;
    private MainActivity main;

    @Before
    public void setUp() {
        server = server();
        login("anna@example.org", "geheim1");
        // Set before launch, so the launched app already sees the intro as unavailable on its
        // first screen.
        Preferences.general().setIntroAvailable(false);
        start = launch();
        main = next(start.get(), MainActivity.class);
    }

    /**
     * The fragment in the content frame, which every menu row and back step replaces.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.navigation_title)).getText().toString();
    }

    /** Opens the menu with the bar's button and taps the settings row. */
    private ListView openOptions() {
        main.findViewById(R.id.navigation_menu_button).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // The menu header must name the logged-in user, showing that the login from setUp reached
        // the menu.
        assertEquals("Anna Berger", ((TextView) main.findViewById(R.id.menu_name)).getText().toString());
        main.findViewById(R.id.menu_options).performClick();
        // The fragment change is not immediate, so wait until OptionsFragment is in the frame and
        // has a view before reading its list.
        await(() -> content() instanceof OptionsFragment && content().getView() != null);
        // Choosing a row also closes the menu.
        assertFalse(main.getSlidingMenu().isMenuShowing());
        return (ListView) content().getView().findViewById(R.id.list);
    }

    private void click(ListView list, int position) {
        // A null view still runs the list's item listener; idle then lets the resulting work
        // finish before the caller checks content().
        list.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void menuRowSetsRootAndTitle() {
        openOptions();
        assertEquals(main.getString(R.string.options_title), title());
        // One back stack entry: the menu row made the options its new root, and the menu button
        // stays visible on a root screen.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_menu_button).getVisibility());
    }

    @Test
    public void menuOpensAgainWhileTheOverlayFadesOut() {
        ViewGroup container = (ViewGroup) main.findViewById(R.id.slidingmenu_content_frame).getParent();
        // Counted before the menu opens, so this is the frame parent's child count with no overlay
        // present.
        int withoutOverlay = container.getChildCount();
        main.findViewById(R.id.navigation_menu_button).performClick();
        // Closed and opened again at once, while the overlay still fades out.
        main.getSlidingMenu().showContent();
        main.findViewById(R.id.navigation_menu_button).performClick();
        // One second of main-looper time lets the fade-out and the reopening finish; exactly one
        // overlay must remain, not zero or two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getSlidingMenu().isMenuShowing());
        assertEquals(withoutOverlay + 1, container.getChildCount());
    }

    @Test
    public void backAfterRecreationLeavesTheMainScreen() {
        // A MainActivity built directly, with nothing launched before it; after back, the activity
        // returned by backAfterRecreation must be finishing.
        assertTrue(backAfterRecreation(Robolectric.buildActivity(MainActivity.class).setup()).isFinishing());
    }

    @Test
    public void locationFeedAskedForWhileStoppedShowsOnReturn() {
        ActivityController<MainActivity> stopped = Robolectric.buildActivity(MainActivity.class).setup();
        stopped.pause().stop();
        // The request arrives while the screen is stopped; after restart and resume it must still
        // be applied and not lost.
        BroadcastUtils.displayLocationFeed(stopped.get());
        idle();
        stopped.restart().resume();
        assertTrue(stopped.get().getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame) instanceof LocationFeedFragment);
    }

    @Test
    public void badgePollAnsweredAfterTheStopPostsNoNextPoll() {
        // The main screen's first poll is answered; its next one waits 60 s.
        await(() -> main.findViewById(R.id.navigation_badge).getVisibility() == View.VISIBLE);
        AtomicInteger answers = new AtomicInteger();
        // Counts every badge-update broadcast that main receives.
        BroadcastUtils.registerForBadgeUpdate(main, intent -> answers.incrementAndGet());
        ActivityController<MainActivity> stopped = Robolectric.buildActivity(MainActivity.class).setup();
        // Its first poll is sent, and the screen stops before the answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        stopped.pause().stop();
        // main's next poll waits 60 s, so the single answer counted here is the stopped screen's.
        await(() -> answers.get() == 1);
        Handler poller = ReflectionHelpers.getField(stopped.get(), "updateBadgeHandler");
        // No badge runnable may be queued: a poll answered after the stop must not schedule
        // another.
        assertFalse(poller.hasCallbacks(ReflectionHelpers.getField(poller, "badgeRunnable")));
    }

    @Test
    public void backButtonPops() {
        // Row 1 of the options list opens the notification options.
        click(openOptions(), 1);
        assertTrue(content() instanceof NotificationOptionsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_back_button).getVisibility());

        main.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(content() instanceof OptionsFragment);
        assertEquals(main.getString(R.string.options_title), title());
        // Back on the root screen, the back button is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.navigation_back_button).getVisibility());
    }

    @Test
    public void pushSwitchReachesServer() {
        Preferences.general().setDeviceToken("device-1");
        // Wait until the server knows the device, so that the switch change below has a device to
        // update.
        await(() -> server.state().deviceOf("device-1") != null);
        click(openOptions(), 1);
        ListView switches = (ListView) content().getView().findViewById(R.id.list);
        // Lays out the rows so that getChildAt returns real row views.
        shadowOf(switches).populateItems();

        // Row 0 is the spacer header; row 1 is the first switch (likes on posts).
        switches.getChildAt(1).findViewById(R.id.toggle).performClick();
        // The preference changes at once; the server's field for that device follows later as "0".
        assertFalse(Preferences.general().isNotificationsForLikesOnPosts());
        await(() -> "0".equals(server.state().deviceOf("device-1").get("notification_like_document")));
    }

    @Test
    public void logoutReturnsToLogin() {
        Preferences.general().setDeviceToken("device-1");
        await(() -> server.state().deviceOf("device-1") != null);
        ListView options = openOptions();
        // The last row of the options list is logout.
        click(options, options.getCount() - 1);

        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // Logout clears the login flag and the stored own user, and then the device is removed on
        // the server.
        assertFalse(Preferences.general().isLoggedIn());
        assertNull(Preferences.me());
        await(() -> server.state().deviceOf("device-1") == null);
        // Delivers main's result to the start activity, which must then open LoginActivity.
        returnResult(start, main);
        next(start.get(), LoginActivity.class);
    }
}
