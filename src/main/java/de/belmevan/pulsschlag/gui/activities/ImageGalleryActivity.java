/*
 * A full-screen host for a GalleryFragment. The document and image are read from saved state or
 * intent extras, and that same bundle becomes the fragment's arguments. Both are written back on
 * save. A back-stack listener finishes the activity once the stack empties. finish() broadcasts a
 * snapshot update when the document is a snapshot.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.gui.fragments.gallery.GalleryFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

public class ImageGalleryActivity extends FragmentActivity {


    private static final String TAG = ImageGalleryActivity.class.getSimpleName();

    public static final String BUNDLE_POSITION_KEY = "POSITION";

    private Document document;
    private Image image;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over intent extras, so values replaced through the setters survive
        // recreation.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        ViewUtils.requestFullscreenFeature(this);

        setContentView(R.layout.fullscreen_frame);

        if (bundle != null) {
            document = (Document) bundle.getSerializable("document");
            image = (Image) bundle.getSerializable("image");
        }

        // The fragment is added only on a fresh start, because after recreation the
        // FragmentManager restores it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            GalleryFragment gallery = new GalleryFragment();
            gallery.setArguments(bundle);
            ft.replace(R.id.fullscreen_frame, gallery);

            // Putting the first fragment on the back stack means Back pops it, the count reaches 0
            // and the listener calls finish().
            ft.addToBackStack(null);
            ft.commit();
        }
        // Registered on every create, including after recreation, because a listener does not
        // outlive the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
    }

    @Override
    public void finish() {
        // Broadcasts whatever getDocument() holds at that moment, which may have been replaced
        // through setDocument.
        if(document.isSnapshot()) {
            BroadcastUtils.updateSnapshot(getApplicationContext(), getDocument());
        }
        super.finish();
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("document", document);
        outState.putSerializable("image", image);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the keyboard on every back-stack change. It finishes at 0 entries and otherwise calls
     * onResume on getFragments() at index count - 1.
     */
    private FragmentManager.OnBackStackChangedListener getListener()
    {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                KeyboardUtils.hideKeyboard(ImageGalleryActivity.this);
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null)
                {
                    int backStackEntryCount = manager.getBackStackEntryCount();

                    if (backStackEntryCount == 0)
                    {
                        finish();
                    }
                    else
                    {
                        Fragment fragment = manager.getFragments()
                                .get(backStackEntryCount - 1);
                        fragment.onResume();
                    }
                }
            }
        };

        return result;
    }
}
