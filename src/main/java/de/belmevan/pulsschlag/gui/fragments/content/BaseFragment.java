/*
 * Base for fragments that edit a Content, and the link between such a fragment and its
 * ContentActivity. A fragment holds its own Content only after setContent; getContent falls back
 * to the activity's Content on every call without storing it. Only the fragment's own Content goes
 * into its saved state. Location requests are passed to the activity and become no-ops in any
 * other host.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.gui.activities.ContentActivity;

/**
 * Base of the screens that work on a Content. A fragment given its own Content (see setContent)
 * keeps it in its saved state; otherwise it works on the ContentActivity's Content. Location
 * updates come through the ContentActivity's location client.
 */
public abstract class BaseFragment extends Fragment {

    private static final String KEY_CONTENT = "base_fragment_content";

    /**
     * Null unless setContent was called or a saved copy was restored.
     */
    private Content content;

    /**
     * Call first in onCreateView: restores a Content kept in the saved state.
     */
    protected void prepareView(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            // Replaces whatever setContent set before the view was created with the saved copy.
            content = (Content) savedInstanceState.getSerializable(KEY_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Content borrowed from the activity is not written here.
        if (content != null) {
            outState.putSerializable(KEY_CONTENT, content);
        }
    }

    protected void setContent(Content content) {
        this.content = content;
    }

    protected Content getContent() {
        // Checked on each call, so a fragment without its own Content always follows the
        // activity's current one.
        if (content == null && getActivity() instanceof ContentActivity) {
            return ((ContentActivity) getActivity()).getContent();
        }
        // Null when the fragment has no Content of its own and is not in a ContentActivity.
        return content;
    }

    /**
     * Returns false (and requests nothing) outside a ContentActivity or while its location client
     * is not connected.
     */
    protected boolean requestLocationUpdate(LocationListener listener) {
        // The && stops before the cast when the host is some other activity.
        return getActivity() instanceof ContentActivity
                && ((ContentActivity) getActivity()).requestLocationUpdate(listener);
    }

    protected void removeLocationUpdates(LocationListener listener) {
        // Does nothing in any other host, matching requestLocationUpdate, which never registered
        // there.
        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).removeLocationUpdates(listener);
        }
    }
}
