/*
 * Loads the logged-in user's feed page by page and creates ads on each resume.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.network.HttpClient;

/**
 * The logged-in user's own feed: the posts of the people and places the user follows.
 */
public class MySiteFeedFragment extends FeedFragment {

    public MySiteFeedFragment() {
        navigationTitle = R.string.feed_title_my_site;
    }

    @Override
    public void onResume() {
        createAds();
        super.onResume();
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (getActivity() == null)
            return;

        // Each page asks the server for limit documents starting at offset and hands them to
        // pageHandler().
        HttpClient.shared().getFeed(offset, limit, pageHandler());
    }
}
