package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.util.AdvantageUtils;

/**
 * The logged-in user's own feed: the posts of the people and places the user follows.
 */
public class MySiteFeedFragment extends FeedFragment {

    public MySiteFeedFragment() {
        navigationTitle = R.string.feed_title_my_site;
    }

    @Override
    public void onResume() {
        // FeedFragment.onResume shows the ads; onPause drops them, so they are made anew here.
        if (Definitions.advertisment().isUsingAdvantage() && firstAd == null) {
            firstAd = AdvantageUtils.getFeedAd(getActivity());
            secondAd = AdvantageUtils.getFeedAd(getActivity());
        }
        super.onResume();
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (getActivity() == null)
            return;

        HttpClient.shared().getFeed(offset, limit, pageHandler());
    }
}
