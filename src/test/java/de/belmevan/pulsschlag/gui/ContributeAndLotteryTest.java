/*
 * Drives ContentActivity and LotteryActivity through their views under Robolectric, logged in
 * against the reset local server. It checks what reaches the server and what the screens show.
 * Helpers find a post's lottery button in the feed, answer the system image picker, fill the
 * lottery form and create JPEGs carrying a GPS position. Taps are followed by idle because the
 * screens react on the main looper. Anything that depends on the network uses await.
 */
package de.belmevan.pulsschlag.gui;

import static de.belmevan.pulsschlag.core.CoreTests.await;
import static de.belmevan.pulsschlag.core.CoreTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.CoreTests;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.LotteryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stub.server.RestServer;

/** Contributing a post (ContentActivity) and taking part in lotteries, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContributeAndLotteryTest {

    private RestServer server;

    @Before
    public void setUp() {
        // Each test starts from the seed and a fresh login, so counts and first entries on the
        // server reflect only what the test itself did.
        server = CoreTests.server();
        CoreTests.login("anna@example.org", "geheim1");
    }

    @Test
    public void postWithTwoImagesAndTagsReachesServerAndOwnFeedShowsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The participate button starts ContentActivity for a result; the same request intent is
        // used later to hand the result back.
        main.get().findViewById(R.id.feed_participate_button).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, request).setup().get();
        // Two images, each with its own GPS position, are added through the picker.
        pickImage(content, R.id.content_add_image, image(48.2085, 16.3731));
        pickImage(content, R.id.content_add_image, image(48.2166, 16.3959));
        ((EditText) content.findViewById(R.id.content_title)).setText("Sommerfest im Hof");
        ((EditText) content.findViewById(R.id.content_text)).setText("Alle sind eingeladen.");

        // The category row opens a list, and idle lets it appear before the wait for its entries.
        content.findViewById(R.id.content_category_row).performClick();
        idle();
        ListView categories = ((PullToRefreshListView) content.findViewById(R.id.list)).getRefreshableView();
        // More than two rows means the leading row plus at least two categories have loaded.
        await(() -> categories.getAdapter().getCount() > 2);
        click(categories, 1); // the list counts a leading row
        idle();

        content.findViewById(R.id.content_tags_row).performClick();
        idle();
        ((EditText) content.findViewById(R.id.input)).setText("e");
        // The search text "e" loads matching tags. The wait needs an item at index 1 with a name
        // before both can be clicked.
        ListView tags = content.findViewById(R.id.list);
        await(() -> tags.getAdapter().getCount() > 1 && ((Tag) tags.getAdapter().getItem(1)).getName() != null);
        click(tags, 0);
        click(tags, 1);
        idle();
        // submit closes the tag selection with the two picked tags.
        content.findViewById(R.id.submit).performClick();
        idle();

        // Sending finishes the screen once the post is through, with RESULT_OK as the result code.
        content.findViewById(R.id.content_send).performClick();
        await(content::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        // The new post is expected at index 0 of the server's documents, with the chosen category,
        // both images and both tags.
        Document posted = server.state().documents().get(0);
        assertEquals("Sommerfest im Hof", posted.getTitle());
        assertEquals("Neuigkeiten", posted.getCategory().getName());
        assertEquals(2, posted.getImageCount());
        assertEquals(2, posted.getTags().size());

        // The result is handed back between pause and resume, the order Android uses for activity
        // results. MainActivity's result handling then runs before its resume, and afterwards the
        // feed has to show the new title.
        main.pause();
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        main.resume();
        await(() -> feedTitles(main.get()).contains("Sommerfest im Hof"));
    }

    @Test
    public void categoriesLoadAfterAFailedPreload() {
        // With the server stopped, the category preload during creation fails.
        server.stop();
        ContentActivity content;
        try {
            content = Robolectric.buildActivity(ContentActivity.class).setup().get();
            // The categories preload is the screen's only request.
            CoreTests.awaitFailedRequest();
        } finally {
            // The server is restarted in finally, so it is back even when the build or the wait
            // throws.
            server = CoreTests.server();
        }

        // Opening the category row after the failure must still fill the list, so the screen has
        // to load the categories again instead of keeping the failed preload.
        content.findViewById(R.id.content_category_row).performClick();
        idle();
        ListView categories = ((PullToRefreshListView) content.findViewById(R.id.list)).getRefreshableView();
        await(() -> categories.getAdapter().getCount() > 2);
    }

    @Test
    public void missingTitleIsRefused() {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ((EditText) content.findViewById(R.id.content_text)).setText("Ohne Titel");
        // Counting the documents before and after shows that no post was sent.
        int before = server.state().documents().size();
        content.findViewById(R.id.content_send).performClick();
        idle();
        assertEquals("Bitte gib einen Titel ein.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.state().documents().size());
        // The screen stays open so the title can still be entered.
        assertFalse(content.isFinishing());
    }

    @Test
    public void placeListComesFromTheImageCoordinates() throws Exception {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        // The places are expected to come from this image's coordinates, because the device gives
        // no position.
        pickImage(content, R.id.content_add_image, image(47.0736, 15.4374)); // Graz
        content.findViewById(R.id.content_position_row).performClick();
        idle();
        // Moving the looper clock on by 11 s lets any wait for a device position run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // no device fix comes
        ListView places = content.findViewById(R.id.list);
        await(() -> places.getAdapter().getCount() > 1);
        // The first place for these coordinates must be the one the server seed holds there.
        assertEquals("Uhrturm", ((Poi) places.getAdapter().getItem(0)).getName());
        click(places, 0);
        idle();
        // Clicking the place must store it as the content's POI.
        assertEquals("Uhrturm", content.getContent().getPoi().getName());
    }

    @Test
    public void clickLotteryPostsParticipation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For post 201 the tap alone sends a participation, while for 202 the tap opens
        // LotteryActivity. The server stores the values as strings.
        lotteryButton(main, 201).performClick();
        await(() -> !server.state().participations().isEmpty());
        assertEquals("201", server.state().participations().get(0).get("document"));
        assertEquals("1", server.state().participations().get(0).get("user"));
    }

    @Test
    public void questionLotterySendsAnswerAddressAndBirthDate() {
        LotteryActivity lottery = questionLottery();
        // Street, zip code, city and phone are filled, plus the birth date from the date dialog.
        fillData(lottery, "Graben 1", "1010", "Wien", "0664 1234567");
        lottery.findViewById(R.id.lottery_next).performClick();
        idle();
        // accept sends the participation, and the activity finishes once that is done.
        lottery.findViewById(R.id.lottery_accept).performClick();
        await(lottery::isFinishing);

        // clear() zeroes all fields, so the expected value is midnight of that day in the default
        // time zone, as seconds since the epoch: the milliseconds divided by 1000.
        Calendar birthDate = Calendar.getInstance();
        birthDate.clear();
        birthDate.set(1990, Calendar.MAY, 17);
        Map<String, String> participation = server.state().participations().get(0);
        assertEquals("202", participation.get("document"));
        // The second radio button, picked in questionLottery, is sent as answer "2".
        assertEquals("2", participation.get("answer"));
        assertEquals("Graben 1", participation.get("street"));
        assertEquals("1010", participation.get("zipcode"));
        assertEquals("Wien", participation.get("city"));
        assertEquals("0664 1234567", participation.get("phone"));
        assertEquals(String.valueOf(birthDate.getTimeInMillis() / 1000), participation.get("birthdate"));
        assertEquals("Du nimmst am Gewinnspiel teil!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterRecreationClosesTheLottery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lotteryButton(main, 202).performClick();
        ActivityController<LotteryActivity> lottery = Robolectric.buildActivity(LotteryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // After recreation, back is expected to leave the lottery finishing.
        assertTrue(Flow.backAfterRecreation(lottery).isFinishing());
    }

    @Test
    public void missingRequiredFieldIsRefused() {
        LotteryActivity lottery = questionLottery();
        // An empty city is enough for the form to be refused.
        fillData(lottery, "Graben 1", "1010", "", "0664 1234567");
        lottery.findViewById(R.id.lottery_next).performClick();
        idle();
        assertEquals("Bitte fülle alle Felder aus.", ShadowToast.getTextOfLatestToast());
        // The data page stays visible, with its street field still shown, and no participation was
        // posted.
        assertTrue(lottery.findViewById(R.id.lottery_street).isShown());
        assertTrue(server.state().participations().isEmpty());
    }

    /** The question lottery opened from the feed, its second answer picked. */
    private LotteryActivity questionLottery() {
        // Opens the lottery of post 202, picks the second answer and moves on to the data page,
        // which the callers then fill.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lotteryButton(main, 202).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class, intent).setup().get();
        RadioGroup answers = lottery.findViewById(R.id.lottery_answers);
        answers.check(answers.getChildAt(1).getId());
        lottery.findViewById(R.id.lottery_next).performClick();
        idle();
        return lottery;
    }

    private void fillData(Activity lottery, String street, String zipCode, String city, String phone) {
        ((EditText) lottery.findViewById(R.id.lottery_street)).setText(street);
        ((EditText) lottery.findViewById(R.id.lottery_zipcode)).setText(zipCode);
        ((EditText) lottery.findViewById(R.id.lottery_city)).setText(city);
        ((EditText) lottery.findViewById(R.id.lottery_phone)).setText(phone);
        // The birth date field opens a DatePickerDialog; setting the date and pressing its
        // positive button writes the date into the form.
        lottery.findViewById(R.id.lottery_birthdate).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, Calendar.MAY, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View lotteryButton(MainActivity main, long document) {
        // The feed list is the refreshable view inside a PullToRefreshListView, and its adapter
        // holds the posts.
        ListView feed = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        // Waits until the post has loaded, then looks its position up again in the adapter as it
        // is at that moment.
        await(() -> position(feed.getAdapter(), document) >= 0);
        int position = position(feed.getAdapter(), document);
        // getView with no recycled view builds a fresh cell for that position, so its button can
        // be clicked without the list being laid out.
        return feed.getAdapter().getView(position, null, feed).findViewById(R.id.feed_cell_lottery_button);
    }

    private static int position(Adapter adapter, long document) {
        // Items that aren't Documents, such as leading rows, are skipped; -1 means the post isn't
        // in the adapter yet.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Document && ((Document) adapter.getItem(i)).getId() == document) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> feedTitles(Activity main) {
        Adapter adapter = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Document) {
                titles.add(((Document) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static void click(ListView list, int position) {
        // A fresh row view is passed, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the button, then answers the system picker with the file. */
    private static void pickImage(Activity activity, int button, File file) {
        // The button must start an ACTION_GET_CONTENT request for a result. Answering it with the
        // file's Uri acts as the user's pick, and idle lets the screen process it.
        activity.findViewById(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** A JPEG whose EXIF data carries the GPS position. */
    private static File image(double latitude, double longitude) throws Exception {
        // A 64 by 48 black JPEG in the app's cache directory, written by ImageIO and then opened
        // with ExifInterface to add the position.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
        // The references N and E fix the hemispheres, so only northern latitudes and eastern
        // longitudes come out right.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }

    private static String rational(double degrees) {
        // Splits decimal degrees into degrees, whole minutes and seconds in thousandths, as EXIF
        // rationals. For example, 48.2085 gives 48/1, then 12/1 (0.2085 × 60 = 12.51), then
        // 30600/1000 (173550.6 s modulo 60 = 30.6 s).
        return (int) degrees + "/1," + (int) (degrees % 1 * 60) + "/1," + Math.round(degrees * 3600 % 60 * 1000) + "/1000";
    }
}
