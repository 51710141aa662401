/*
 * Fills the profile options layout with the stored user's name and the account they logged in
 * with, read from Preferences each time the view is created.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;

/**
 * Shows the logged-in account: the name and how the user logged in (e-mail or Facebook).
 */
public class ProfileOptionsFragment extends PulsschlagFragment {

    private final static String TAG = ProfileOptionsFragment.class.getSimpleName();

    public ProfileOptionsFragment() {
        navigationTitle = R.string.profile_options_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.profile_options_frame, container, false);

        // With no stored user the name shows empty text, and the screen still opens.
        User me = Preferences.me();
        ((TextView) view.findViewById(R.id.profile_options_name)).setText(me != null ? me.getName() : "");
        TextView account = (TextView) view.findViewById(R.id.profile_options_account);
        // A Facebook login has no e-mail to show, so a fixed label stands in for it; otherwise the
        // stored e-mail is shown.
        if (Preferences.general().isLoggedInWithFacebook()) {
            account.setText(R.string.profile_options_facebook);
        } else {
            account.setText(Preferences.general().getEmail());
        }
        return view;
    }
}
