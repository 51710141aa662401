/*
 * Shows the active Facebook session in a status label and one button that toggles it. Every path
 * ends in updateView: right after logout or a login attempt, in both login callbacks, and in
 * onResume. Because onResume reads the session again, a session opened on another screen shows
 * when the user comes back.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.FacebookUtils;

/**
 * Facebook sharing: shows whether a Facebook session is open and connects (FacebookUtils.login)
 * or disconnects (FacebookUtils.logout) it.
 */
public class ShareFragment extends PulsschlagFragment {

    private final static String TAG = ShareFragment.class.getSimpleName();

    private TextView statusLabel;
    private Button button;

    /**
     * Static factory that returns a new instance, the same as calling the constructor.
     */
    public static ShareFragment Builder() {
        return new ShareFragment();
    }

    public ShareFragment() {
        navigationTitle = R.string.share_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.share_frame, container, false);
        statusLabel = (TextView) view.findViewById(R.id.share_status);
        button = (Button) view.findViewById(R.id.share_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is read at click time, so the button acts on the real state, not on
                // the label as last drawn.
                if (isConnected()) {
                    FacebookUtils.logout();
                    updateView();
                } else {
                    FacebookUtils.login(getActivity(), new FacebookUtils.FacebookHandler() {
                        @Override
                        public void onAction(String accessToken) {
                            // A callback may come after the fragment has left; isAdded keeps it
                            // away from the views then.
                            if (isAdded()) updateView();
                        }

                        @Override
                        public void onFailure(FacebookUtils.FacebookException exception) {
                            if (isAdded()) updateView();
                        }
                    });
                    // Without a session FacebookUtils.login opens one and never calls the
                    // handler, so the state is read again here.
                    updateView();
                }
            }
        });
        updateView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login may pass through another screen, so the session is read again when this one
        // returns.
        updateView();
    }

    private boolean isConnected() {
        Session session = Session.getActiveSession();
        // A session that exists but is not opened, such as one still opening or closed, counts as
        // not connected.
        return session != null && session.isOpened();
    }

    private void updateView() {
        boolean connected = isConnected();
        statusLabel.setText(connected ? R.string.share_facebook_connected : R.string.share_facebook_not_connected);
        button.setText(connected ? R.string.share_disconnect : R.string.share_connect);
    }
}
