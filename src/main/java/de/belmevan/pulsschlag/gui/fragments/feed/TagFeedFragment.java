/*
 * Loads a tag's feed page by page; setTag must run before the fragment loads.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;

/**
 * The posts of one tag (a cell's place); the tag's name is the title.
 */
public class TagFeedFragment extends FeedFragment {

    private Tag tag;

    /**
     * tag must not be null, since its name is read at once for the bar title.
     */
    public TagFeedFragment setTag(Tag tag) {
        this.tag = tag;
        formattedNavigationTitle = tag.getName();
        return this;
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

        HttpClient.shared().getFeedForTag(offset, limit, tag, pageHandler());
    }
}
