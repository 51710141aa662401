/*
 * Hosts LoginFragment full-screen. A back-stack listener reports RESULT_CANCELED and finishes when
 * the stack empties, and otherwise re-runs onResume on the fragment at the top index.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.login.LoginFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;

public class LoginActivity extends FragmentActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final String BUNDLE_KEY_TITLE = "bundleKeyTitle";

    public static final String BUNDLE_RESULT = "bundleResult";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_frame);

        // Registered before the commit, so later pops reach the listener, and again after
        // recreation.
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        // Only a fresh start adds the fragment, because a recreated activity gets its fragments
        // back from the FragmentManager.
        if(savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fullscreen_frame, new LoginFragment());
            // The back-stack entry means backing out of the first screen empties the stack, which
            // triggers the cancel path below.
            ft.addToBackStack(null);
            ft.commit();
        }


    }

    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();

                    if (backStackEntryCount == 0) {
                        // Cancel is set only on this path, so leaving by popping every fragment
                        // tells the caller no login happened.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        // Index count - 1 matches the top entry when each back-stack entry added
                        // exactly one fragment.
                        Fragment fragment = manager.getFragments().get(backStackEntryCount - 1);
                        fragment.onResume();
                    }
                }
            }
        };

        return result;
    }
}
