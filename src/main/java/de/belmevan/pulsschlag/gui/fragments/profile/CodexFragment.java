/*
 * Fills the shared info page layout with the codex text and gives the base fragment its navigation
 * title.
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
 * Text page with the code of conduct (settings, section 2).
 */
public class CodexFragment extends PulsschlagFragment {

    private final static String TAG = CodexFragment.class.getSimpleName();

    public CodexFragment() {
        // Set in the constructor, so the title is in place before any lifecycle method runs, the
        // base onCreateView included.
        navigationTitle = R.string.codex_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // Inflated against the container but not attached, because the fragment framework adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.info_page_frame, container, false);
        ((TextView) view.findViewById(R.id.info_page_text)).setText(R.string.codex_text);
        return view;
    }
}
