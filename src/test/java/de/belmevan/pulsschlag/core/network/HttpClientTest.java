/*
 * Runs HttpClient against the freshly reset local server. The first test logs in, reads the feed
 * and likes a post, which must create a notification for the post's author. The second expires the
 * tokens and expects a request to succeed after a new login. Results come back on the main looper
 * into AtomicReferences, which await polls.
 */
package de.belmevan.pulsschlag.core.network;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.types.NotificationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.RestServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private RestServer server;

    @Before
    public void setUp() {
        server = CoreTests.server();
    }

    /**
     * Returns a handler that stores the answer. A failure throws an AssertionError on the main
     * looper, which stops the test inside await.
     */
    private static <T> ResponseHandler<T> into(final AtomicReference<T> result) {
        return new ResponseHandler<T>() {
            @Override public void onSuccess(T response) { result.set(response); }
            @Override public void onFailure(Throwable throwable) { throw new AssertionError(throwable); }
        };
    }

    @Test
    public void loginReadsOwnFeedAndLikeNotifiesTheAuthor() {
        CoreTests.login("anna@example.org", "geheim1");
        assertEquals("Anna Berger", Preferences.me().getName());

        AtomicReference<List<Document>> feed = new AtomicReference<>();
        HttpClient.shared().getFeed(0, 10, into(feed));
        await(() -> feed.get() != null);

        // own posts and those of the followed users (not David's 104), newest first
        List<Long> ids = new ArrayList<>();
        for (Document document : feed.get()) {
            ids.add(document.getId());
        }
        // The first page of ten, in the seed's feed order; any change to the seed's posts or
        // follows changes this list.
        assertEquals(Arrays.asList(101L, 201L, 102L, 202L, 103L, 203L, 204L, 105L, 106L, 205L), ids);
        // Index 1 is post 201, which is not liked yet, so likeDocument below creates a new like.
        Document lottery = feed.get().get(1);
        assertEquals("Pulsschlag Redaktion", lottery.getAuthor().getName());
        assertFalse(lottery.isLikedByLoggedInUser());

        // likeDocument takes no handler, so its result is seen only through the server state.
        HttpClient.shared().likeDocument(lottery);
        await(() -> server.state().likesOfDocument(201).contains(1L));

        // The notification must be at index 0 of user 6's list, with the type, sender and post
        // checked below.
        Notification notification = server.state().notificationsOf(6).get(0);
        assertEquals(NotificationType.LIKE_DOCUMENT, notification.getType());
        assertEquals("Anna Berger", notification.getAuthor().getName());
        assertEquals(Long.valueOf(201), notification.getDocumentIdentifier());
    }

    @Test
    public void expiredTokenLogsInAgainAndRetries() {
        CoreTests.login("anna@example.org", "geheim1");
        String expired = Preferences.general().getToken();
        // From here on the stored token is rejected, so the next request first fails.
        server.expireTokens();

        AtomicReference<Integer> count = new AtomicReference<>();
        HttpClient.shared().getUnreadNotificationCount(into(count));
        await(() -> count.get() != null);

        // The count of 3 arrives only after the client has obtained a new token, which must differ
        // from the expired one.
        assertEquals(Integer.valueOf(3), count.get());
        assertNotEquals(expired, Preferences.general().getToken());
    }
}
