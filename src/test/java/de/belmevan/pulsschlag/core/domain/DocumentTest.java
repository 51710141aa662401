/*
 * Checks the texts a Document builds for its likes and comments, and the ranges that mark each
 * user name in them. It then likes and unlikes a post from the feed against the local server.
 * Documents are parsed from JSON built by the helpers. The range maps tie each span of a text to
 * its user, and the assertions check this by cutting the text at each range.
 */
package de.belmevan.pulsschlag.core.domain;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.RestServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Name and text are inserted without escaping, so they must not contain quotes or backslashes.
     */
    private static String user(int id, String name) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\"}";
    }

    private static String comment(int id, String name, String text) {
        // Every comment gets the same timestamp; only text and user differ.
        return "{\"text\":\"" + text + "\",\"timestamp\":1700000000,\"user\":" + user(id, name) + "}";
    }

    /** Each range covers exactly the name of its user, in the order given. */
    private static void assertNames(String text, Map<Range, User> map, String... names) {
        // The names are collected in the map's iteration order, so the expected names must follow
        // the order the map keeps.
        List<String> found = new ArrayList<>();
        for (Map.Entry<Range, User> e : map.entrySet()) {
            String covered = text.substring(e.getKey().getStart(), e.getKey().getEnd());
            assertEquals(e.getValue().getName(), covered);
            found.add(covered);
        }
        assertEquals(Arrays.asList(names), found);
    }

    @Test
    public void likeAndCommentTextsMarkEachName() {
        Document d = JsonUtils.parse("{\"id\":1,\"like_count\":5,\"likes\":[" + user(2, "Ben") + "," + user(3, "Cara Li")
                + "],\"comment_count\":3,\"comments\":[" + comment(2, "Ben", "a") + "," + comment(3, "Cara Li", "b")
                + "," + comment(2, "Ben", "c") + "]}", Document.class);

        String likes = d.getFormattedLikeText(res).toString();
        // The like count of 5, minus the two users listed, gives the 3 others in the text.
        assertEquals("Ben, Cara Li und 3 weiteren gefällt das", likes);
        assertNames(likes, d.getLikeMap(), "Ben", "Cara Li");

        String comments = d.getFormattedCommentText(res).toString();
        // Only the last two of the three comments appear, joined by a newline, while the count
        // text still reports all 3.
        assertEquals("Cara Li: b\nBen: c", comments);
        assertNames(comments, d.getCommentMap(), "Cara Li", "Ben");
        Range second = d.getCommentRangeList().get(1);
        // The second range starts after the first line (10 characters) and the newline, so it
        // spans offsets 11 to 14.
        assertEquals("Ben", comments.substring(second.getStart(), second.getEnd()));
        assertEquals("Alle 3 Kommentare anzeigen", d.getCommentCountText(res));

        // likes loaded in full (1 to 4) name everyone, the last one after "und"
        Document all = JsonUtils.parse("{\"id\":2,\"like_count\":3}", Document.class);
        // With a count but no loaded likes, the text gives only the number.
        assertEquals("3 Personen gefällt das", all.getFormattedLikeText(res).toString());
        all.addAndInitializeLikes(Arrays.asList(User.Builder().setId(2L).setName("Ben"),
                User.Builder().setId(3L).setName("Cara Li"), User.Builder().setId(4L).setName("Dan")), res);
        String text = all.getFormattedLikeText(res).toString();
        assertEquals("Ben, Cara Li und Dan gefällt das", text);
        assertNames(text, all.getLikeMap(), "Ben", "Cara Li", "Dan");
    }

    @Test
    public void switchLikeStatusNamesMeFirstAndReachesServer() {
        final RestServer server = CoreTests.server();
        CoreTests.login("anna@example.org", "geheim1");
        final List<Document> feed = new ArrayList<>();
        HttpClient.shared().getFeed(0, 20, new ResponseHandler<List<Document>>() {
            @Override public void onSuccess(List<Document> response) { feed.addAll(response); }
            @Override public void onFailure(Throwable throwable) { throw new AssertionError(throwable); }
        });
        await(() -> !feed.isEmpty());
        // Keeps the last post in the feed that is neither liked by the user nor a snapshot, so the
        // first switch goes from unliked to liked.
        Document found = null;
        for (Document d : feed) {
            if (!d.isLikedByLoggedInUser() && !d.isSnapshot()) found = d;
        }
        final Document d = found;
        int count = d.getLikeCount();

        // switchLikeStatus changes the local state at once, as checked right after, and sends the
        // change to the server, which is awaited separately.
        d.switchLikeStatus();
        assertTrue(d.isLikedByLoggedInUser());
        assertEquals(count + 1, d.getLikeCount());
        String text = d.getFormattedLikeText(res).toString();
        assertTrue(text, text.startsWith("Anna Berger"));
        // The first entry of the like map is the logged-in user, id 1, matching the name at the
        // start of the text.
        assertEquals(Long.valueOf(1), d.getLikeMap().values().iterator().next().getId());
        await(() -> server.state().likesOfDocument(d.getId()).contains(1L));

        // Switching again restores the old count and removes the user from the text, and after a
        // while from the server as well.
        d.switchLikeStatus();
        assertEquals(count, d.getLikeCount());
        assertFalse(d.getFormattedLikeText(res).toString().contains("Anna Berger"));
        await(() -> !server.state().likesOfDocument(d.getId()).contains(1L));
    }
}
