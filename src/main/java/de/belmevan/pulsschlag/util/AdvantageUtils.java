/*
 * Creates and drives views of the Advantage ad library; a requested flag on each view makes
 * loading one-shot until resetAd clears it. Feed ads span the width with their own height.
 * Interstitials fill the parent and stay GONE until displayInterstitial shows them above their
 * siblings.
 */
package de.belmevan.pulsschlag.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.digitalsunray.advantage.Advantage;

/**
 * Ads through Advantage: a preload interstitial at the start, an interstitial on every fifth
 * pushed screen (MainActivity) and two ads in the feeds (rows 1 and 4, FeedFragment). A view
 * stays hidden until its ad has loaded.
 */
public class AdvantageUtils {

    private static final String TAG = AdvantageUtils.class.getSimpleName();

    /**
     * An ad view that knows whether an ad was requested, so it is loaded once until reset.
     */
    public static class AdvancedAdvantage extends Advantage {

        /**
         * Set by tryToShowAd and cleared only by resetAd.
         */
        private boolean requested = false;

        public AdvancedAdvantage(Context context) {
            super(context);
        }
    }

    public static AdvancedAdvantage getFeedAd(Context context) {
        AdvancedAdvantage ad = new AdvancedAdvantage(context);
        ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return ad;
    }

    public static AdvancedAdvantage getPreloadAd(Context context) {
        // The preload ad is an interstitial, with the same full size and hidden start.
        return getInterstitial(context);
    }

    public static AdvancedAdvantage getInterstitial(Context context) {
        AdvancedAdvantage ad = new AdvancedAdvantage(context);
        ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ad.setVisibility(View.GONE);
        return ad;
    }

    /** Closes a shown ad and lets the view request a new one. */
    public static void resetAd(AdvancedAdvantage ad) {
        ad.closeCurrentAd();
        ad.requested = false;
    }

    /** Requests the feed ad once; the view shows what loads. */
    public static void tryToShowAd(AdvancedAdvantage ad) {
        if (!ad.requested) {
            ad.requested = true;
            ad.loadAd();
        }
    }

    public static void tryToCloseAndHideAd(AdvancedAdvantage ad) {
        ad.closeCurrentAd();
        ad.setVisibility(View.GONE);
        // Removed from its parent, so the same view can be added to another parent later; a View
        // can have only one parent.
        if (ad.getParent() instanceof ViewGroup) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
    }

    /** Requests the interstitial, hidden until displayInterstitial. */
    public static void tryToShowInterstitial(AdvancedAdvantage ad) {
        // Hidden first, so a load that completes shows nothing until displayInterstitial.
        ad.setVisibility(View.GONE);
        tryToShowAd(ad);
    }

    public static void displayInterstitial(AdvancedAdvantage ad) {
        Log.v(TAG, "Display interstitial");
        ad.setVisibility(View.VISIBLE);
        ad.bringToFront();
    }

    public static void tryToCloseAndHideInterstitial(AdvancedAdvantage ad) {
        // Leaves requested set, so tryToShowInterstitial loads nothing more until resetAd.
        ad.closeCurrentAd();
        ad.setVisibility(View.GONE);
    }
}
