/*
 * Shows the privacy policy in the shared info page layout, with the title read by the base
 * fragment.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;

/**
 * Text page with the privacy policy (settings, section 2).
 */
public class PrivacyFragment extends PulsschlagFragment {

    private final static String TAG = PrivacyFragment.class.getSimpleName();

    public PrivacyFragment() {
        // Set once in the constructor, so it holds before the base class reads it in its lifecycle
        // methods.
        navigationTitle = R.string.privacy_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the view it gets back.
        View view = inflater.inflate(R.layout.info_page_frame, container, false);
        ((TextView) view.findViewById(R.id.info_page_text)).setText(R.string.privacy_text);
        return view;
    }
}
