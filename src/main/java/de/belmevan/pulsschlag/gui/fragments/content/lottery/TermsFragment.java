/*
 * Shows the lottery's terms text, offers the terms link only when the lottery has one, and hands
 * acceptance to the inherited post() when the user taps accept. All of these read the lottery set
 * through addData, which must run before the view is created.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Shows the lottery's terms (their text, or a link to them); accepting posts the participation.
 */
public class TermsFragment extends LotteryFragment {

    private static final String TAG = TermsFragment.class.getSimpleName();

    public static TermsFragment Builder() {
        return new TermsFragment();
    }

    /**
     * Passes document, lottery and data to setData; the lottery must not be null, because
     * onCreateView reads it.
     */
    public TermsFragment addData(Document document, Lottery lottery, LotteryData data) {
        setData(document, lottery, data);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_lottery_terms, null);
        prepareBar(v);

        ((TextView) v.findViewById(R.id.lottery_terms)).setText(lottery.getTermsText());

        View link = v.findViewById(R.id.lottery_terms_link);
        // A null or empty link hides the link view entirely, so no control is shown with nothing
        // to open.
        if (Strings.isNullOrEmpty(lottery.getTermsLink())) {
            link.setVisibility(View.GONE);
        } else {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is read from the lottery at click time, not captured when the view
                    // is built.
                    ViewUtils.handleUrl(getActivity(), lottery.getTermsLink());
                }
            });
        }

        v.findViewById(R.id.lottery_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        return v;
    }
}
