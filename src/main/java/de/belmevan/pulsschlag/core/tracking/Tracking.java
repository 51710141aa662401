/*
 * A process-wide analytics singleton wrapping an OEWA tracker and a Google Analytics tracker.
 * initialize(Context) must run first and stores the application context. shared() then creates the
 * instance lazily, and it builds each tracker only when Definitions enables it. The GA methods
 * turn string resource ids into text before sending. oewaSiteType maps each site type to a
 * category code and commits each one separately through AsyncOewaCommitTask.
 */
package de.belmevan.pulsschlag.core.tracking;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.HashMap;
import java.util.Map;

public class Tracking {
    private static final String TAG = Tracking.class.getSimpleName();

    private SpringMobileOEWA oewaDefaultTracker;
    private Tracker gaDefaultTracker;

    /**
     * Holds the application context rather than the caller's, so the static field does not keep an
     * Activity alive.
     */
    private static Context ctx;

    /**
     * Reads the static ctx, so it is only valid after initialize(). A tracker whose support flag
     * is off stays null.
     */
    private Tracking() {
        if (Definitions.tracking().isSupportsOewa()) {
            this.oewaDefaultTracker = new SpringMobileOEWA(Definitions.tracking().getOewaSiteIdentifier(), Definitions.tracking().getOewaApplicationName(), ctx);
            this.oewaDefaultTracker.setTimeout(30);
            this.oewaDefaultTracker.setDebug(false);
        }

        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
            this.gaDefaultTracker = analytics.newTracker(Definitions.tracking().getGoogleAnalyticsIdentifier());
        }
    }


    private static Tracking instance;


    public static void initialize(Context ctx) {
        // Only replaces ctx. Trackers already built by shared() keep the context they were created
        // with.
        Tracking.ctx = ctx.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Throws
     * IllegalArgumentException until initialize() has run.
     */
    public static synchronized Tracking shared() {
        if (ctx == null) {
            throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
        }

        if (instance == null) {
            instance = new Tracking();
        }

        return instance;
    }


    /**
     * viewNameId is a string resource id. The screen name is set on the shared tracker, so it also
     * applies to later hits from it.
     */
    public void gaTrackView(int viewNameId) {
        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            if (gaDefaultTracker != null) {
                gaDefaultTracker.setScreenName(ctx.getString(viewNameId));
                gaDefaultTracker.send(new HitBuilders.AppViewBuilder().build());
            } else {
                Log.e(TAG, "Google Analytics Tracking not initialized: ID: " + Definitions.tracking().getGoogleAnalyticsIdentifier());
            }
        }
    }

    /**
     * category, action and label are string resource ids resolved through ctx, while value is
     * passed through unchanged.
     */
    public void gaSendEvent(int category, int action, int label, long value) {
        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            if (gaDefaultTracker != null) {
                gaDefaultTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ctx.getString(category))
                        .setAction(ctx.getString(action))
                        .setLabel(ctx.getString(label))
                        .setValue(value)
                        .build());
            } else {
                Log.e(TAG, "Google Analytics Tracking not initialized: ID: " + Definitions.tracking().getGoogleAnalyticsIdentifier());
            }
        }
    }

    /**
     * Sends one commit per type, so oewaSiteType(Editorial, Community) starts two tasks. With OEWA
     * disabled the call does nothing, including the null check.
     */
    public void oewaSiteType(OewaSiteType ...types) {
        if (Definitions.tracking().isSupportsOewa()) {
            if(types == null) throw new NullPointerException("Parameter types can't be null");

            for (OewaSiteType type : types) {
                String cp = null;

                switch (type) {
                    case Editorial:
                        cp = "RedCont";  // Redaktionelles Angebot mit Inhalten (Editorial)
                        break;
                    case Infotainment:
                        cp = "Infotainment";  // Infotainment
                        break;
                    case Service:
                        cp = "Service";  // Service
                        break;
                    case Community:
                        cp = "Community";  // Community Brands / Communities
                        break;
                    case Entertainment:
                        cp = "UnterhaltungGames";  // Unterhaltung / Games (Entertainment)
                        break;
                    case ECommerce:
                        cp = "Ecommerce";  // E-Commerce
                        break;
                    case Other:
                        cp = "Diverses";  // Diverses
                        break;
                }

                // A fresh map per type, because each task keeps its own map until it runs.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cp", cp);

                // Commit in the background via an AsyncTask
                new AsyncOewaCommitTask(oewaDefaultTracker).execute(params);
            }
        }
    }
}
