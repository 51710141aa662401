/*
 * Builds the sliding menu's four rows and the signed-in user's name and avatar. The index of a row
 * in ROW_IDS is its row number throughout: onRow picks the screen by it, and updateSelection
 * colours the row by it. The selection can be set before the view exists; updateSelection and
 * updateProfile do nothing until onCreateView has inflated the view, and onCreateView then applies
 * the stored state. A tap hands a new root screen to MainActivity and closes the menu.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.MySiteFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.gui.fragments.profile.OptionsFragment;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Left sliding menu. Rows: 0 own profile, 1 own feed, 2 location feed, 3 settings. A tap marks
 * the row, makes its screen the root of MainActivity and closes the menu.
 */
public class MenuFragment extends Fragment {

    private final static String TAG = MenuFragment.class.getSimpleName();

    /**
     * The order here fixes the row numbers used by onRow and setSelected: 0 profile, 1 own feed, 2
     * location feed, 3 options.
     */
    private static final int[] ROW_IDS = {R.id.menu_profile, R.id.menu_own_feed, R.id.menu_location_feed, R.id.menu_options};
    private static final int SELECTED_COLOR = Color.parseColor("#5A5A5A");

    private View view;
    // MainActivity starts with the own feed unless it marks another row before the view exists.
    private int selected = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_frame, container, false);
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Copied into a final local because the anonymous listener needs a fixed value for
            // each row.
            final int row = i;
            view.findViewById(ROW_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRow(row);
                }
            });
        }
        // Applies a selection stored by setSelected before the view existed.
        updateSelection();
        updateProfile();
        return view;
    }

    private void onRow(int row) {
        setSelected(row);
        PulsschlagFragment fragment;
        switch (row) {
            case 0:
                // The profile screen is built for the user stored in Preferences at the moment of
                // the tap.
                fragment = UserProfileFragment.Builder().setUser(Preferences.me());
                break;
            case 2:
                fragment = new LocationFeedFragment();
                break;
            case 3:
                fragment = new OptionsFragment();
                break;
            // Row 1 lands here, and so would any row number not listed above.
            default:
                fragment = new MySiteFeedFragment();
                break;
        }
        // The cast assumes the menu is hosted by MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        // Another user's profile on top is replaced too; the other rows show the same screen for everyone.
        activity.setNewRootFragment(fragment, row == 0);
        activity.closeSlidingPanels();
    }

    public void setSelected(int row) {
        selected = row;
        updateSelection();
    }

    /**
     * Called by MainActivity each time the menu opens; the name or avatar may have changed.
     */
    public void onDisplay() {
        updateProfile();
    }

    private void updateSelection() {
        // Before onCreateView there are no rows yet; the stored value is applied once the view is
        // built.
        if (view == null) return;
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Only the selected row is coloured; every other row is reset to transparent, so an
            // earlier mark never stays.
            view.findViewById(ROW_IDS[i]).setBackgroundColor(i == selected ? SELECTED_COLOR : Color.TRANSPARENT);
        }
    }

    private void updateProfile() {
        if (view == null) return;
        User me = Preferences.me();
        ((TextView) view.findViewById(R.id.menu_name)).setText(me != null ? me.getName() : "");
        ViewUtils.setAvatarForUser((ImageView) view.findViewById(R.id.menu_avatar), me, getResources());
    }
}
