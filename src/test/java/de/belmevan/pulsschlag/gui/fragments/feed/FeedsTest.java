/*
 * Robolectric tests of the feed fragments as they run inside MainActivity against the shared stub
 * REST server. Most tests compare what the active FeedFragment shows with what the same server
 * answers to a direct HttpClient call for 100 items. start grants the location permission and sets
 * a last known GPS fix before logging in when a place is given, so the main screen can use the fix
 * on its first load. fetch turns the callback-based HttpClient into a list of ids by waiting on a
 * flag. ids, active, title, first and cell read the screen through fields such as arrayAdapter and
 * list, which the shared package lets the test reach. The other tests cover broadcasts, failed
 * loads and refreshes, ad rows, the own profile and sorting of the location feed.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.digitalsunray.advantage.util.ENUM;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.util.BroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stub.server.RestServer;

/** The feeds and the profile, started inside MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * One server per test instance; failedRefreshKeepsTheRows stops it and calls
     * CoreTests.server() again afterwards.
     */
    private final RestServer server = CoreTests.server();

    /** Logs in (with the device at the given place, or none) and starts the main screen. */
    private MainActivity start(String email, String password, Location location) {
        // Permission and fix are set before login and activity start, since the main screen picks
        // its first feed when it starts.
        if (location != null) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        CoreTests.login(email, password);
        // setup runs the activity up to resumed, so its first feed starts loading here.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * onSuccess passes the response to the consumer; onFailure throws AssertionError carrying the
     * cause.
     */
    private static <T> ResponseHandler<T> answer(final Consumer<T> onSuccess) {
        return new ResponseHandler<T>() {
            @Override
            public void onSuccess(T response) {
                onSuccess.accept(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        };
    }

    /** The ids of the documents the server answers to the call. */
    private static List<Long> fetch(Consumer<ResponseHandler<List<Document>>> call) {
        final List<Long> ids = new ArrayList<>();
        // A one-element array, because the lambda may only capture effectively final locals; done
        // is set after all ids are added, so once await returns the list is complete.
        final boolean[] done = new boolean[1];
        call.accept(answer(documents -> {
            for (Document document : documents) ids.add(document.getId());
            done[0] = true;
        }));
        await(() -> done[0]);
        return ids;
    }

    private static List<Long> ids(FeedFragment feed) {
        List<Long> ids = new ArrayList<>();
        // Ids in adapter order, for comparison with the order the server answered.
        for (int i = 0; i < feed.arrayAdapter.getCount(); i++) ids.add(feed.arrayAdapter.getItem(i).getId());
        return ids;
    }

    private static FeedFragment active(MainActivity main) {
        return (FeedFragment) main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.navigation_title)).getText().toString();
    }

    private static Document first(FeedFragment feed, Predicate<Document> which) {
        // No upper bound: if no loaded item matches, getItem runs past the end and throws, so
        // callers must wait until a match is loaded.
        for (int i = 0; ; i++) {
            if (which.test(feed.arrayAdapter.getItem(i))) return feed.arrayAdapter.getItem(i);
        }
    }

    /** The cell of the document, scrolled into view. */
    private static View cell(FeedFragment feed, Document document) {
        final ListView list = feed.list.getRefreshableView();
        // Adapter positions leave out the list's header views, so the header count is added; a
        // document at adapter position 2 under one header is list position 3.
        final int position = feed.arrayAdapter.getPosition(document) + list.getHeaderViewsCount();
        list.setSelection(position);
        // setSelection scrolls later, so wait until the position lies in the visible range.
        await(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // getChildAt counts from the first visible row; with position 3 and first visible 1 the
        // child index is 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void ownFeedShowsTheServersDocumentsAndPagesOn() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        final FeedFragment feed = active(main);
        assertTrue(feed instanceof MySiteFeedFragment);
        // A limit of 4 means that more than four rows can only show once the feed has loaded
        // beyond its first request.
        feed.limit = 4;
        // One request for 100 gives the full order that the shown rows must follow.
        List<Long> expected = fetch(h -> HttpClient.shared().getFeed(0, 100, h));

        await(() -> feed.arrayAdapter.getCount() > 4);
        // The shown rows must be exactly the start of that order, as long as the adapter currently
        // is.
        assertEquals(expected.subList(0, feed.arrayAdapter.getCount()), ids(feed));
        assertEquals(main.getString(R.string.feed_title_my_site), title(main));
    }

    @Test
    public void likeInACellReachesTheServerAndChangesItsText() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        final FeedFragment feed = active(main);
        await(() -> feed.arrayAdapter.getCount() > 0);
        final Document document = feed.arrayAdapter.getItem(0);
        // Taken before the click, so the checks hold whichever way the server's data starts.
        final boolean liked = document.isLikedByLoggedInUser();

        cell(feed, document).findViewById(R.id.feed_cell_like_button).performClick();
        // The test uses 1 as Anna's user id: the click must toggle her id in the document's likes
        // on the server.
        await(() -> server.state().likesOfDocument(document.getId()).contains(1L) != liked);
        // The cell is looked up again, as the row may have been rebound; its likes text must name
        // Anna only when she now likes it.
        await(() -> ((TextView) cell(feed, document).findViewById(R.id.feed_cell_likes))
                .getText().toString().contains("Anna Berger") != liked);
    }

    @Test
    public void authorOpensTheProfileWithThePostsAndFollowFlips() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        FeedFragment feed = active(main);
        await(() -> feed.arrayAdapter.getCount() > 0);
        // A post by someone other than user 1, so the profile opened is another user's and has a
        // follow button.
        final Document document = first(feed, d -> d.getAuthor().getId() != 1L);
        final long author = document.getAuthor().getId();

        cell(feed, document).findViewById(R.id.feed_cell_author).performClick();
        final FeedFragment profile = active(main);
        assertTrue(profile instanceof UserProfileFragment);
        assertEquals(document.getAuthor().getName(), title(main));
        final TextView follow = main.findViewById(R.id.user_profile_follow);
        // Anna follows every other author of her feed.
        await(() -> profile.arrayAdapter.getCount() > 0 && follow.getText().toString().equals(main.getString(R.string.follower_followed)));
        assertEquals(fetch(h -> HttpClient.shared().getFeedForUser(0, 100, document.getAuthor(), h)), ids(profile));

        follow.performClick();
        // The label flips at once; the server's follow list changes only later, so that is
        // awaited.
        assertEquals(main.getString(R.string.follower_notFollowed), follow.getText().toString());
        await(() -> !server.state().followsOf(1L).contains(author));
    }

    @Test
    public void placeOpensTheTagFeed() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        FeedFragment feed = active(main);
        await(() -> feed.arrayAdapter.getCount() > 0);
        Document document = first(feed, d -> d.getPoi() != null);

        cell(feed, document).findViewById(R.id.feed_cell_location).performClick();
        final FeedFragment tagFeed = active(main);
        assertTrue(tagFeed instanceof TagFeedFragment);
        assertEquals(document.getPoi().getName(), title(main));
        // The place's tag keys the tag feed; the clicked document must be in the server's answer,
        // and the screen must show exactly that list.
        final List<Long> expected = fetch(h -> HttpClient.shared().getFeedForTag(0, 100, Tag.Builder().setNormalized(document.getPoi().getTag()), h));
        assertTrue(expected.contains(document.getId()));
        await(() -> expected.equals(ids(tagFeed)));
    }

    @Test
    public void imageOfAnotherPostWhileAnAdFollowsTheOnlyOne() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        // A tag feed that holds a single post, so the ad row can only come after it.
        TagFeedFragment running = new TagFeedFragment();
        running.setTag(Tag.Builder().setName("Laufen").setNormalized("laufen"));
        main.pushFragment(running);
        await(() -> running.arrayAdapter.getCount() == 1);
        // The ad stand-in serves none; here the first ad row arrives after the only post.
        running.firstAd.getEventHandler().adLoaded(ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR);
        // Two rows: the post and the ad row.
        assertEquals(2, running.arrayAdapter.getCount());

        // Document 101 is not the feed's post; the count must stay 2, with no row dropped or
        // added.
        BroadcastUtils.addUploadedImageToDocument(main, Document.Builder().setId(101L), Image.Builder().setId(9001L));
        CoreTests.idle();
        assertEquals(2, running.arrayAdapter.getCount());
    }

    @Test
    public void destroyedFeedTakesNoMoreSnapshots() {
        // Logs in and builds the activity here, as the test needs the controller to destroy it.
        CoreTests.login("anna@example.org", "geheim1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FeedFragment feed = active(main.get());
        await(() -> feed.arrayAdapter.getCount() > 0);
        Document liked = first(feed, d -> d.getLikeCount() > 0);
        int likes = liked.getLikeCount();
        main.pause().stop().destroy();

        // The broadcast carries only the document's id; the held Document's like count must stay
        // the same, so the destroyed feed did not apply it.
        BroadcastUtils.updateSnapshot(RuntimeEnvironment.getApplication(), Document.Builder().setId(liked.getId()));
        CoreTests.idle();
        assertEquals(likes, liked.getLikeCount());
    }

    @Test
    public void failedLoadEndsEmptyWithoutSpinner() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        // The server knows no user 999: its posts are answered with 404.
        main.pushFragment(UserProfileFragment.Builder().setUser(User.Builder().setId(999L).setName("Niemand")));
        final FeedFragment profile = active(main);
        // The list's empty view, whose text appears once the load has ended.
        final TextView empty = (TextView) profile.list.getRefreshableView().getEmptyView();

        // Text on the empty view marks the end of the failed load; then the list must be empty and
        // not refreshing.
        await(() -> empty.getText().length() > 0);
        assertEquals(0, profile.arrayAdapter.getCount());
        assertFalse(profile.list.isRefreshing());
    }

    @Test
    public void failedRefreshKeepsTheRows() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        final FeedFragment feed = active(main);
        await(() -> feed.arrayAdapter.getCount() > 0);
        List<Long> shown = ids(feed);

        server.stop();
        try {
            // With the server stopped, the refresh fails; awaitFailedRequest waits for that
            // failure.
            feed.refreshData();
            CoreTests.awaitFailedRequest();
        } finally {
            // In finally, so a server is called up again even when the wait throws.
            CoreTests.server();
        }
        assertEquals(shown, ids(feed));
        // The rows from before are kept and the refresh spinner is stopped.
        assertFalse(feed.list.isRefreshing());
    }

    @Test
    public void ownProfileFromTheMenuHasNoFollowButtonAndTheOwnPosts() {
        MainActivity main = start("anna@example.org", "geheim1", null);
        // Another user's profile on screen is replaced by the own one.
        main.setNewRootFragment(UserProfileFragment.Builder().setUser(User.Builder().setId(3L).setName("Clara Wolf")));
        main.findViewById(R.id.menu_profile).performClick();
        final FeedFragment profile = active(main);
        assertTrue(profile instanceof UserProfileFragment);
        await(() -> profile.arrayAdapter.getCount() > 0);

        // The own profile has no follow button.
        assertEquals(View.GONE, main.findViewById(R.id.user_profile_follow).getVisibility());
        assertEquals(fetch(h -> HttpClient.shared().getFeedForLoggedInUser(0, 100, h)), ids(profile));
        assertEquals("Anna Berger", title(main));
    }

    @Test
    public void locationFeedAsksTheRealmOfTheLocationAndSorts() {
        Location vienna = new Location(LocationManager.GPS_PROVIDER);
        // The test expects the server to place these coordinates in realm 1, shown with the title
        // Wien.
        vienna.setLatitude(48.21);
        vienna.setLongitude(16.37);
        vienna.setTime(System.currentTimeMillis());
        // Emil follows nobody, so the location feed is his start screen.
        final MainActivity main = start("emil@example.org", "geheim5", vienna);
        final FeedFragment feed = active(main);
        assertTrue(feed instanceof LocationFeedFragment);
        final Realm wien = Realm.Builder().setId(1L);
        List<Long> byDate = fetch(h -> HttpClient.shared().getLocationFeed(0, 100, wien, SortType.DATE, h));
        final List<Long> byVisits = fetch(h -> HttpClient.shared().getLocationFeed(0, 100, wien, SortType.POPULAR, h));
        // The two orders must differ, or the switch to popular below would pass without any
        // change.
        assertNotEquals(byDate, byVisits);

        // The title is awaited as well, as it comes with the realm found for the location.
        await(() -> feed.arrayAdapter.getCount() > 0 && "Wien".equals(title(main)));
        assertEquals(byDate, ids(feed));

        // Sorting by popularity must give the server's popular order.
        main.findViewById(R.id.location_feed_sort_popular).performClick();
        await(() -> byVisits.equals(ids(feed)));
    }

    @Test
    public void locationFeedWithoutLocationIsUnfiltered() {
        final MainActivity main = start("emil@example.org", "geheim5", null);
        final FeedFragment feed = active(main);
        // A null realm gives the server's location feed with no place filter, which the screen
        // must show.
        final List<Long> all = fetch(h -> HttpClient.shared().getLocationFeed(0, 100, null, SortType.DATE, h));

        await(() -> all.equals(ids(feed)));
        assertEquals(main.getString(R.string.feed_title_location), title(main));
    }
}
