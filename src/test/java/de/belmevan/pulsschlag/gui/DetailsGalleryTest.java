/*
 * Drives MainActivity under Robolectric against a RestServer that setUp resets, and checks the
 * details screen, its comments and links, the image gallery and the notification panel, both on
 * screen and in server.state(). setUp logs the first seeded account in and switches the intro off,
 * so launch routes straight to MainActivity. Tests reach views through content() and view(), which
 * look up the top fragment anew on each call, so they always see the current screen after
 * pushFragment or Back. Server-side effects arrive asynchronously, so each check on them waits in
 * await first.
 */
package de.belmevan.pulsschlag.gui;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static de.belmevan.pulsschlag.core.CoreTests.login;
import static de.belmevan.pulsschlag.gui.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.util.HtmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stub.server.RestServer;

/** Details, gallery and the notification panel, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsGalleryTest {

    private RestServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        // Reset before logging in, so the login and every count read later start from the same
        // seed.
        server = server();
        login("anna@example.org", "geheim1");
        // With the intro off, the start activity routes the logged-in account straight to
        // MainActivity; otherwise next would fail its class check.
        Preferences.general().setIntroAvailable(false);
        main = next(launch().get(), MainActivity.class);
    }

    /**
     * Looked up on every call rather than kept, because pushFragment and Back replace the fragment
     * in this frame.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    private <T extends View> T view(int id) {
        return (T) content().getView().findViewById(id);
    }

    /** Opens the details of a document as the in-app paths do. */
    private void openDetails(long id) {
        // Only the id is set, and the title, text, images and comments that the tests read show up
        // later, so callers await them.
        main.pushFragment(DetailsFragment.Builder(Document.Builder().setId(id)));
        assertTrue(content() instanceof DetailsFragment);
    }

    @Test
    public void detailsShowServerCommentsAndPostComment() {
        // The pull-to-refresh wrapper holds the real ListView, whose adapter wraps the feed in a
        // HeaderViewListAdapter.
        ListView feed = ((PullToRefreshListView) content().getView().findViewById(R.id.feed_list)).getRefreshableView();
        // The wrapped adapter counts feed entries only, so a count above zero means entries have
        // loaded.
        await(() -> ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter().getCount() > 0);
        // Outer positions count header rows first, so the search starts at 1 and walks to the
        // first document with comments; with counts 0, 0, 4 at rows 1 to 3 it stops at row 3.
        int row = 1;
        while (((Document) feed.getAdapter().getItem(row)).getCommentCount() == 0) {
            row++;
        }
        long id = ((Document) feed.getAdapter().getItem(row)).getId();
        feed.performItemClick(null, row, 0);
        assertTrue(content() instanceof DetailsFragment);

        List<Comment> onServer = server.state().commentsOfDocument(id);
        LinearLayout comments = view(R.id.details_comments);
        // One child per server comment, in server order, which the check on child 0 relies on.
        await(() -> comments.getChildCount() == onServer.size());
        assertEquals(onServer.get(0).getComment(),
                ((TextView) comments.getChildAt(0).findViewById(R.id.details_comment_text)).getText().toString());

        // An empty comment is not sent; a real one shows at once and reaches the server.
        view(R.id.details_comment_button).performClick();
        ((EditText) view(R.id.details_comment_field)).setText("Da war ich auch!");
        // The earlier click with an empty field must add nothing, and this count, checked without
        // waiting, shows the real comment appears before the server answers.
        view(R.id.details_comment_button).performClick();
        assertEquals(onServer.size() + 1, comments.getChildCount());
        // The server gets the comment asynchronously; once its list has grown, the new comment
        // must be the last entry.
        await(() -> server.state().commentsOfDocument(id).size() > onServer.size());
        List<Comment> after = server.state().commentsOfDocument(id);
        assertEquals(onServer.size() + 1, after.size());
        assertEquals("Da war ich auch!", after.get(after.size() - 1).getComment());
    }

    @Test
    public void snapshotCommentGoesToItsImageAndStays() {
        // For this document, comments belong to image 1051, so the baseline is that image's count,
        // not the document's.
        openDetails(105);
        LinearLayout comments = view(R.id.details_comments);
        int before = server.state().commentsOfImage(1051).size();
        await(() -> comments.getChildCount() == before);
        ((EditText) view(R.id.details_comment_field)).setText("Wunderschön!");
        view(R.id.details_comment_button).performClick();
        await(() -> server.state().commentsOfImage(1051).size() == before + 1);
        // The new comment sits at index before, right after the seeded ones.
        assertEquals("Wunderschön!", server.state().commentsOfImage(1051).get(before).getComment());

        // Back pops the details; the reopened fragment is new, so before + 1 rows prove the
        // comment is reloaded from the server.
        main.onBackPressed();
        openDetails(105);
        LinearLayout reopened = view(R.id.details_comments);
        await(() -> reopened.getChildCount() == before + 1);
        assertEquals("Wunderschön!", ((TextView) reopened.getChildAt(before).findViewById(R.id.details_comment_text)).getText().toString());
    }

    @Test
    public void inAppLinkOpensThatPost() {
        openDetails(101);
        TextView text = view(R.id.details_text);
        // The text becomes Spanned with LinkSpans only once the document's HTML is parsed, so the
        // wait lasts until one exists.
        await(() -> text.getText() instanceof Spanned
                && ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class).length > 0);
        Fragment first = content();

        ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class)[0].onClick(text);
        // Compared by identity with the first fragment; the new title arrives later, so it is
        // awaited as well.
        await(() -> content() != first);
        assertTrue(content() instanceof DetailsFragment);
        TextView title = view(R.id.details_title);
        await(() -> "Frühstück am Naschmarkt".equals(title.getText().toString()));
    }

    @Test
    public void unquotedLinkKeepsItsWholeUrl() {
        // The href is unquoted and followed by another attribute; the expected URL ends at the
        // space before target.
        SpannableStringBuilder text = new SpannableStringBuilder("Mehr <a href=https://example.org/wien target=_blank>hier</a>");
        // parse rewrites the builder in place, dropping the tags, and returns maps by kind;
        // EXTERNAL_LINKS holds the URL as a value.
        Map<?, String> links = HtmlUtils.parse(text, main.getResources()).get(HtmlUtils.EXTERNAL_LINKS);
        assertEquals("Mehr hier", text.toString());
        assertEquals("https://example.org/wien", links.values().iterator().next());
    }

    @Test
    public void backAfterRecreationClosesTheGallery() {
        openDetails(101);
        LinearLayout images = view(R.id.details_images);
        await(() -> images.getChildCount() == 2);
        images.getChildAt(1).performClick();
        // Built from the intent the click started, then recreated and sent Back.
        ActivityController<ImageGalleryActivity> gallery = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(backAfterRecreation(gallery).isFinishing());
    }

    @Test
    public void galleryOpensAtPositionAndLikeReachesServer() {
        openDetails(101);
        LinearLayout images = view(R.id.details_images);
        await(() -> images.getChildCount() == 2);
        images.getChildAt(1).performClick();

        // The intent carries the clicked position, so the pager must open on item 1, the second
        // image.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(1, pager.getCurrentItem());

        // Id 1L is the logged-in account; asserting it absent first proves the later like came
        // from this click.
        long imageId = gallery.getDocument().getImages().get(1).getId();
        assertFalse(server.state().likesOfImage(imageId).contains(1L));
        gallery.findViewById(R.id.gallery_like_button).performClick();
        await(() -> server.state().likesOfImage(imageId).contains(1L));
        TextView likes = (TextView) gallery.findViewById(R.id.gallery_likes);
        assertTrue(likes.getText().toString().contains("Anna Berger"));
    }

    @Test
    public void notificationPanelListsUnreadBeforeRead() {
        // The badge poll of MainActivity reaches the navigation bar (seed: three unread).
        TextView badge = (TextView) main.findViewById(R.id.navigation_badge);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());

        main.findViewById(R.id.navigation_notification_button).performClick();
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_notification_frame);
        ListView list = ((PullToRefreshListView) panel.getView().findViewById(R.id.list)).getRefreshableView();
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Five seeded rows: three unread, the read-section row and one read notification.
        await(() -> rows.getCount() == 5);

        // Seed: Ben's like is the only read notification; the section row comes before it.
        String section = main.getString(R.string.notifications_section_read);
        for (int i = 0; i < 5; i++) {
            View row = rows.getView(i, null, list);
            // The section row may lack an R.id.text child, in which case the row itself is the
            // label.
            TextView label = row.findViewById(R.id.text) != null ? (TextView) row.findViewById(R.id.text) : (TextView) row;
            String shown = label.getText().toString();
            // Only row 3 is the section label and only row 4, after it, names the read
            // notification's sender, leaving rows 0 to 2 unread.
            assertEquals("row " + i, i == 3, section.equals(shown));
            assertEquals("row " + i, i == 4, shown.contains("Ben Huber"));
        }
    }

    @Test
    public void newNotificationsButtonOnlyWhenBadgeRises() {
        TextView badge = (TextView) main.findViewById(R.id.navigation_badge);
        await(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.navigation_notification_button).performClick();
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_notification_frame);
        ListView list = ((PullToRefreshListView) panel.getView().findViewById(R.id.list)).getRefreshableView();
        // The outer count includes header rows, so more than 5 means all five seeded rows have
        // loaded.
        await(() -> list.getAdapter().getCount() > 5);
        // The panel's own badge broadcast (the unread it just loaded) and the next poll (0): no button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> badge.getVisibility() == View.GONE);
        View button = panel.getView().findViewById(R.id.new_notifications_button);
        // The badge fell from 3 to 0, so the button stays hidden; it answers only a rising count.
        assertEquals(View.GONE, button.getVisibility());

        // Ben likes one of Anna's posts; her next poll raises the badge while the panel is open.
        login("ben@example.org", "geheim2");
        HttpClient.shared().likeDocument(Document.Builder().setId(106L));
        await(() -> server.state().likesOfDocument(106).contains(2L));
        login("anna@example.org", "geheim1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The count rising from 0 while the panel is open is what brings the button up.
        await(() -> button.getVisibility() == View.VISIBLE);
    }
}
