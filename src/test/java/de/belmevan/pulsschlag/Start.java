/*
 * Walks through the app screen by screen in a single Robolectric test, after the local REST server
 * has been reset. For each screen it lets the main looper run, prints the visible texts of the
 * window and saves a PNG of it. It then builds whatever activity that screen started, using that
 * same intent. The walk ends when a screen starts no activity, or after ten screens.
 */
package de.belmevan.pulsschlag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.belmevan.pulsschlag.core.CoreTests;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. Starts the REST server stand-in at the
 * configured base URL, then PulsschlagActivity, follows each activity the app starts, prints the
 * texts each screen shows and saves each screen under target/screens/.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        CoreTests.server();
        File dir = new File("target/screens");
        dir.mkdirs();

        Activity activity = Robolectric.buildActivity(PulsschlagActivity.class).setup().get();
        // screen counts from 1 and caps the walk at ten, so activities that keep starting each
        // other cannot make the loop run forever.
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            // Twenty rounds of idling with 50 ms of real sleep each give background work, such as
            // HTTP answers, about one second to post its results to the main looper.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Names look like "03-MainActivity", so the files sort in the order the screens
            // appeared.
            String name = String.format("%02d-%s", screen, activity.getClass().getSimpleName());
            System.out.println("== " + name);
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            save(root, new File(dir, name + ".png"));

            Intent next = shadowOf(activity).getNextStartedActivity();
            // Building the next activity with the started intent keeps its extras; a null intent
            // sets activity to null, which ends the loop.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Prints a view tree depth first; an invisible or gone view is skipped together with all its
     * children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked first because it is also a TextView. It prints its hint in brackets
        // even when its text is empty, while other text views print only non-empty text.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        // Measuring and laying out the root at the full display size before drawing gives the
        // bitmap a complete layout, whatever size the window had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }
}
