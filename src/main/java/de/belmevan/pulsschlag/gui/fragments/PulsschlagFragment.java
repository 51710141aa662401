/*
 * Base for the app's fragments: on resume it writes the fragment's title into the MainActivity
 * navigation bar, and it gives each instance a random tag. Subclasses that support lotteries must
 * call prepareViewForLottery while building their view, which stores the upload banner and the
 * container that onLottery uses later. onLottery then either opens an activity or posts a click
 * entry while showing a progress banner.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.LotteryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.util.LotteryUtils;

import java.util.UUID;

/**
 * Abstract base fragment to ease the handling of shared view elements.
 */
public abstract class PulsschlagFragment extends Fragment {
    /**
     * Both stay null until prepareViewForLottery runs, and onLottery throws while either is null.
     */
    private RelativeLayout mContainer;
    private UploadView mLotteryUploadView;
    protected int navigationTitle = R.string.placeholder;
    protected String formattedNavigationTitle = null;
    /**
     * A new random UUID for each instance, so two fragments of the same class get distinct tags.
     */
    private String fragmentTag = UUID.randomUUID().toString();

    /**
     * Returns the parent Activity as MainActivity, if fragment is attached.
     *
     * @return the parent Activity, if attached.
     */
    protected MainActivity getMainActivity() {
        // The cast assumes the host is a MainActivity, and the result is null while detached, just
        // as getActivity is.
        return (MainActivity) getActivity();
    }

    public int getNavigationTitle() {
        return navigationTitle;
    }

    public String getFormattedNavigationTitle() {
        return formattedNavigationTitle;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    protected Maker hideKeyboard() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty formatted title takes precedence; otherwise the navigationTitle resource,
        // which defaults to the placeholder string, is shown.
        if (Strings.isNullOrEmpty(formattedNavigationTitle)) {
            getMainActivity().getNavigationBar().setBarTitle(navigationTitle);
        } else {
            getMainActivity().getNavigationBar().setFormattedBarTitle(formattedNavigationTitle);
        }
    }

    /**
     * An empty hook that subclasses call from their own onCreateView; it takes only the Bundle, so
     * it is not the framework callback.
     */
    public void onCreateView(Bundle savedInstanceState) {
    }

    /**
     * Should be called on "onCreateView()" to prepare the inflated view for later lottery participation.
     *
     * @param view The parent View which called onCreateView
     */
    protected void prepareViewForLottery(View view) {
        // The banner is built once from the application context and reused by every onLottery call
        // on this view.
        mLotteryUploadView = UploadView.Builder(getActivity().getApplicationContext())
                .setText(R.string.lottery_upload)
                .show();
        mContainer = (RelativeLayout) view.findViewById(R.id.container);
    }

    /**
     * Call to handle lottery based on type. A click lottery that needs additional data
     * (address, birth date, terms) starts the LotteryActivity, otherwise it is posted directly.
     * Media and question lotteries start the LotteryActivity, tag lotteries the ContentActivity.
     *
     * @param document the base Document for the lottery
     */
    protected void onLottery(Document document) {
        if (mContainer == null || mLotteryUploadView == null)
            throw new IllegalStateException("Cant call onLottery() without prepareViewForLottery() in onCreateView");

        final Lottery lottery = document.getLottery();
        switch (lottery.getType()) {
            case CLICK:
                // A click lottery that needs any extra data goes to LotteryActivity with the
                // lottery and the document; otherwise the entry is posted here without extra data.
                if (lottery.isRequiresAddress() || lottery.isRequiresBirthDate() || lottery.isRequiresTerms()) {
                    Intent intent = new Intent(getActivity(), LotteryActivity.class);
                    intent.putExtra("lottery", lottery);
                    intent.putExtra("document", document);
                    getActivity().startActivity(intent);
                } else {
                    // The banner is added before the post starts, and after success or failure it
                    // shows the outcome text for 500 ms before being hidden and removed from the
                    // container.
                    mContainer.addView(mLotteryUploadView.start().getView());
                    LotteryUtils.postForLottery(document, lottery, null, new ResponseHandler<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            mLotteryUploadView.stop().setText(R.string.lottery_upload_success);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mContainer.removeView(mLotteryUploadView.hide().getView());
                                }
                            }, 500);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            mLotteryUploadView.stop().setText(R.string.lottery_upload_failure);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mContainer.removeView(mLotteryUploadView.hide().getView());
                                }
                            }, 500);
                        }
                    });
                }
                break;
            case MEDIA:
            case QUESTION:
                Intent intent = new Intent(getActivity(), LotteryActivity.class);
                intent.putExtra("lottery", lottery);
                intent.putExtra("document", document);
                getActivity().startActivity(intent);
                break;
            // A tag lottery passes only the lottery to ContentActivity, not the document.
            case TAG:
                Intent contentActivity = new Intent(getActivity(), ContentActivity.class);
                contentActivity.putExtra("lottery", lottery);
                getActivity().startActivity(contentActivity);
                break;
        }
    }
}
