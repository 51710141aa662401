/*
 * Drives a full-screen lottery entry flow. Saved state or intent extras supply the lottery and the
 * document, and the lottery type picks the first fragment. Both objects are written back on save.
 * A back-stack listener finishes the activity once the stack is empty and otherwise re-runs
 * onResume on the fragment at the top index.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.DataFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.QuestionFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.SelectImageFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.TermsFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

public class LotteryActivity extends FragmentActivity {
    private static final String TAG = LotteryActivity.class.getName();

    private Lottery lottery;
    private Document document;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority. The bundle must contain "lottery", because its type is read
        // below.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        lottery = (Lottery) bundle.getSerializable("lottery");
        document = (Document) bundle.getSerializable("document");

        ViewUtils.requestFullscreenFeature(this);

        setContentView(R.layout.fullscreen_frame);

        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            switch (lottery.getType()) {

                // CLICK and TAG share one path. DataFragment comes first when an address or birth
                // date is needed, else TermsFragment when terms are needed. If neither applies, no
                // fragment is placed, yet the transaction below still gets a back-stack entry.
                case CLICK:
                case TAG: {
                    if (lottery.isRequiresAddress() || lottery.isRequiresBirthDate()) {
                        ft.replace(R.id.fullscreen_frame, DataFragment.Builder()
                                .addData(document, lottery, null));
                    } else if (lottery.isRequiresTerms()) {
                        ft.replace(R.id.fullscreen_frame, TermsFragment.Builder()
                                .addData(document, lottery, null));
                    }
                    break;
                }

                case MEDIA: {
                    // MEDIA needs content built from the resources as well as the lottery, and
                    // attaches the document separately.
                    Fragment selectImageFragment = SelectImageFragment.Builder()
                            .addData(Content.Builder(getResources()), lottery)
                            .addDocument(document);

                    ft.replace(R.id.fullscreen_frame, selectImageFragment);
                    break;
                }

                case QUESTION: {
                    ft.replace(R.id.fullscreen_frame, QuestionFragment.Builder()
                            .addData(document, lottery, null));
                    break;
                }

                // Any other type places no fragment.
                default:
                    break;
            }

            // With the first screen on the back stack, Back from it empties the stack and the
            // listener finishes the activity.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Persisted so that onCreate reads them back through the savedInstanceState branch after
        // recreation.
        outBundle.putSerializable("document", document);
        outBundle.putSerializable("lottery", lottery);

        super.onSaveInstanceState(outBundle);
    }

    /**
     * Hides the keyboard on each change. At 0 entries it finishes, and otherwise it calls onResume
     * on getFragments() at index count - 1.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                KeyboardUtils.hideKeyboard(LotteryActivity.this);
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();

                    if (backStackEntryCount == 0) {
                        finish();
                    } else {
                        Fragment fragment = manager.getFragments().get(backStackEntryCount - 1);
                        fragment.onResume();
                    }
                }
            }
        };

        return result;
    }
}
