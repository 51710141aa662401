/*
 * Loads the location feed page by page and looks up the realm for the device's location before the
 * first page. The first page takes one of three paths. A known last location goes straight to the
 * realm lookup; a started location request waits up to 5 seconds for a fix; otherwise the feed
 * loads at once. locationTimeout is non-null only while waiting, so only one of the timeout and
 * the first fix goes on to load. Changing the sort in the header refreshes the feed.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.types.SortType;


/**
 * The posts of the realm the device is in, sortable by date, popularity or comments. The realm's
 * name is the title; without a known location the feed is not filtered by realm.
 */
public class LocationFeedFragment extends FeedFragment implements LocationListener {

    private final static String TAG = LocationFeedFragment.class.getSimpleName();
    private Realm realm;
    /**
     * Kept across view recreation, so a rebuilt header checks the sort already chosen.
     */
    private SortType sortType = SortType.DATE;
    private Handler locationTimeoutHandler;
    /**
     * Non-null only between a started location request and its first fix or timeout;
     * onLocationChanged uses it as the waiting flag.
     */
    private Runnable locationTimeout;

    public LocationFeedFragment() {
        navigationTitle = R.string.feed_title_location;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new header for every view: the old one still belongs to the old list.
        headerView = inflater.inflate(R.layout.location_feed_header, null, false);
        RadioGroup sortGroup = (RadioGroup) headerView.findViewById(R.id.location_feed_sort);
        // The radio button is checked before the listener is set, so restoring the sort does not
        // call refreshData.
        sortGroup.check(sortType == SortType.POPULAR ? R.id.location_feed_sort_popular
                : sortType == SortType.COMMENTS ? R.id.location_feed_sort_comments : R.id.location_feed_sort_date);
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.location_feed_sort_popular) {
                    sortType = SortType.POPULAR;
                } else if (checkedId == R.id.location_feed_sort_comments) {
                    sortType = SortType.COMMENTS;
                } else {
                    sortType = SortType.DATE;
                }
                refreshData();
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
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

        // Pages after the first keep the realm of the first one.
        if (offset > 0) {
            loadFeed();
            return;
        }

        // The realm is looked up again for every first page, refreshes included; without a
        // location, the realm from an earlier lookup is sent, which is null at first.
        Location location = getMainActivity().getLastLocation();
        if (location != null) {
            loadRealm(location);
        } else if (getMainActivity().requestLocationUpdate(this)) {
            // Without a fix within 5 seconds the feed loads without a location.
            locationTimeout = new Runnable() {
                @Override
                public void run() {
                    stopWaitingForLocation();
                    loadFeed();
                }
            };
            locationTimeoutHandler = new Handler();
            // The fix and the timeout both pass through stopWaitingForLocation, which cancels the
            // other.
            locationTimeoutHandler.postDelayed(locationTimeout, 5000);
        } else {
            loadFeed();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix counts; later ones may still be queued.
        if (locationTimeout != null) {
            stopWaitingForLocation();
            loadRealm(location);
        }
    }

    /**
     * Cancels the pending timeout, clears the waiting flag and unregisters from location updates
     * while still attached.
     */
    private void stopWaitingForLocation() {
        if (locationTimeoutHandler != null && locationTimeout != null) {
            locationTimeoutHandler.removeCallbacks(locationTimeout);
        }
        locationTimeout = null;
        if (getMainActivity() != null) {
            getMainActivity().removeLocationUpdates(this);
        }
    }

    private void loadRealm(Location location) {
        Log.v(TAG, "Getting Realm for Location: " + location);
        HttpClient.shared().getRealmForLocation(location.getLatitude(), location.getLongitude(), new ResponseHandler<Realm>() {
            @Override
            public void onSuccess(Realm response) {
                // A null realm keeps the previous realm and title; the feed loads in every case,
                // on failure too.
                if (response != null) {
                    realm = response;
                    formattedNavigationTitle = realm.getName();
                    // When the fragment is not resumed, the name is only kept in
                    // formattedNavigationTitle.
                    if (isResumed()) {
                        getMainActivity().getNavigationBar().setFormattedBarTitle(formattedNavigationTitle);
                    }
                }
                loadFeed();
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadFeed();
            }
        });
    }

    private void loadFeed() {
        // offset and limit come from the base class; realm may still be null, and sortType is the
        // header's current choice.
        HttpClient.shared().getLocationFeed(offset, limit, realm, sortType, pageHandler());
    }
}
