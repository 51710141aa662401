package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.util.AdvantageUtils;

/**
 * The posts of one tag (a cell's place); the tag's name is the title.
 */
public class TagFeedFragment extends FeedFragment {

    private Tag tag;

    public TagFeedFragment setTag(Tag tag) {
        this.tag = tag;
        formattedNavigationTitle = tag.getName();
        return this;
    }

    @Override
    public void onResume() {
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

        HttpClient.shared().getFeedForTag(offset, limit, tag, pageHandler());
    }
}
