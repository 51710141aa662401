package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.AdvantageUtils;

import java.util.ArrayList;
import java.util.List;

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

        HttpClient.shared().getFeedForTag(offset, limit, tag, new ResponseHandler<List<Document>>() {
            @Override
            public void onSuccess(List<Document> documents) {
                finishedLoading(documents);
            }

            @Override
            public void onFailure(Throwable throwable) {
                finishedLoading(new ArrayList<Document>());
            }
        });
    }
}
