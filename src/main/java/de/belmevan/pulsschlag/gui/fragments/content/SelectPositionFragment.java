/*
 * Lets the user pick a point of interest for the content being edited by querying
 * HttpClient.getPoisForLocation around candidate locations. The candidates are the coordinates
 * attached to the content's images, followed by one device fix if it arrives within ten seconds of
 * onCreateView. loadDataWithDistance takes them from the front of possibleLocations and moves to
 * the next one whenever a query fails or returns nothing, showing a toast once none remain.
 * Loading more grows limit by five and queries the same location again with distance 10. A tapped
 * item is stored through getContent().setPoi, and then the fragment pops itself.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectPositionFragment extends BaseFragment implements LocationListener {

    private static final String TAG = SelectPositionFragment.class.getSimpleName();

    public static SelectPositionFragment Builder() {
        return new SelectPositionFragment();
    }

    /**
     * Caches the name and address views of one row; it is stored as the row's tag so recycled rows
     * skip the lookups.
     */
    static class CellViewHolder {
        private TextView nameLabel;
        private TextView addressLabel;

        public CellViewHolder(View v) {
            nameLabel = (TextView) v.findViewById(R.id.name);
            addressLabel = (TextView) v.findViewById(R.id.address);
        }
    }

    class PoiAdapter extends ArrayAdapter<Poi> {

        private Context context;

        public PoiAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CellViewHolder holder;

            // Rows without a holder tag are inflated fresh; tagged recycled rows are rebound.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CellViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.content_select_position_cell, null);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            prepareForReuse(holder);

            // Get Poi
            Poi poi = getItem(position);

            holder.nameLabel.setText(poi.getName());
            holder.addressLabel.setText(poi.getAddress());

            return convertView;
        }

        private void prepareForReuse(SelectPositionFragment.CellViewHolder holder) {
            holder.nameLabel.setText(null);
            holder.addressLabel.setText(null);
        }
    }

    // Components
    private ListView list;
    private PoiAdapter adapter;

    /**
     * Location used by the last POI query; a load-more keeps it, while a fresh load replaces it
     * with the head of possibleLocations or with null.
     */
    private Location currentLocation;

    private int offset = 0;
    /**
     * Page size sent to the server; each load-more adds originalLimit, so the requests ask for 5,
     * then 10, then 15 items.
     */
    private int limit = 5;

    /**
     * Copy of the starting limit, used as the step for each load-more.
     */
    private int originalLimit = limit;

    /**
     * True while a load-more request is pending; it makes loadDataWithDistance keep
     * currentLocation and stops an empty response from advancing to the next candidate.
     */
    private boolean isLoadingMoreData = false;

    private ProgressDialog progressDialog;

    private ActionButton footerButton;

    /**
     * Set by whichever comes first, the first location fix or the timeout, so only one of them
     * starts the initial load.
     */
    private boolean receivedPosition = false;

    private Handler handler;
    private Runnable runnable;

    /**
     * Queue of candidate locations, consumed from index 0; it is filled from image coordinates
     * first, and the device fix is appended after them.
     */
    private List<Location> possibleLocations = new ArrayList<Location>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_select_position_frame, null);

        // get list
        list = (ListView) v.findViewById(R.id.list);

        // configure list
        adapter = new PoiAdapter(getActivity(), R.layout.content_select_position_cell);
        list.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // If the Footer is clicked
                if (position >= parent.getAdapter().getCount() - 1) {
                    // The footer counts as the last position of the list's adapter, so a tap there
                    // loads more instead of selecting a POI; with five POIs the count is six and
                    // the footer sits at position 5.
                    isLoadingMoreData = true;
                    limit += originalLimit;
                    loadDataWithDistance(10);
                    return;
                }

                // Get Item
                Poi poi = adapter.getItem(position);

                // Stores the choice on the content object that getContent returns, before the
                // fragment closes.
                getContent().setPoi(poi);

                Log.d(TAG, "Selected item Name is+ " + poi.getName());

                // Close fragment
                getFragmentManager().popBackStack();
            }
        });

        // back button
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Get Possible Locations from Images
        retrievePossibleLocations();

        // Load Location if one could be found
        progressDialog = ProgressUtils.showDefaultDialog(getActivity());
        // When updates could be requested, the initial load waits for a fix or for the timeout
        // below, whichever comes first; otherwise it starts at once with the image locations only.
        if (requestLocationUpdate(this)) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // A fix that arrives after this is ignored.
                    receivedPosition = true;

                    // Hide progress dialog
                    ProgressUtils.hideDialog(progressDialog);

                    // Stop updating location
                    removeLocationUpdates(SelectPositionFragment.this);

                    // Load Data
                    loadDataWithDistance(5);
                }
            };

            // Stop waiting for a location after 10 seconds
            handler = new Handler();
            handler.postDelayed(runnable, 10000);
        } else {
            // Hide progress dialog
            ProgressUtils.hideDialog(progressDialog);
            loadDataWithDistance(5);
        }

        // Footer container: ListView children need AbsListView.LayoutParams, and the 10 dp padding
        // frames the centred button.
        RelativeLayout containerLayout = new RelativeLayout(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        containerLayout.setLayoutParams(lp);
        int tenDp = ViewUtils.dpInPx(10, getResources());
        containerLayout.setPadding(tenDp, tenDp, tenDp, tenDp);

        footerButton = new ActionButton(getActivity());
        RelativeLayout.LayoutParams fLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.action_button_height));
        fLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        footerButton.setLayoutParams(fLp);
        footerButton.setType(2);
        footerButton.setTitle(R.string.content_select_position_more);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoadingMoreData = true;
                limit += originalLimit;
                loadDataWithDistance(10);
            }
        });

        containerLayout.addView(footerButton);
        // Added before setAdapter, which older Android releases require for footer views.
        list.addFooterView(containerLayout);

        // set adapter to list
        list.setAdapter(adapter);

        // Notify adapter
        adapter.notifyDataSetChanged();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_contribute_selectplace);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismiss progressDialog
        ProgressUtils.hideDialog(progressDialog);
    }

    @Override
    public void onDestroy() {
        // Stops updates and the timeout if the fragment goes away before a fix or the timeout.
        removeLocationUpdates(this);
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    /**
     * Picks the location to query and requests POIs within distance around it. A fresh load, with
     * isLoadingMoreData false, pops the head of possibleLocations into currentLocation, or sets it
     * to null when the queue is empty; a load-more reuses currentLocation with the larger limit. A
     * null location ends the search with a toast, shown only while an activity is attached.
     */
    private void loadDataWithDistance(final int distance) {

        // If no possible Location is left
        // and no more data is loaded for the current one
        if (possibleLocations.isEmpty() && !isLoadingMoreData) {
            currentLocation = null;
        }

        // Only update location if necessary
        if (!isLoadingMoreData && !possibleLocations.isEmpty()) {
            // Get new location
            currentLocation = possibleLocations.get(0);

            // If new location is taken
            // Remove the location
            possibleLocations.remove(0);
        }

        if (currentLocation != null) {

            Log.d(TAG, "Getting Realms for Location: " + currentLocation.toString());

            HttpClient.shared().getPoisForLocation(
                    currentLocation.getLatitude(), currentLocation.getLongitude(), distance, limit,
                    new ResponseHandler<List<Poi>>() {
                        @Override
                        public void onSuccess(List<Poi> response) {
                            Log.d("Response", "Response size:" + response.size());
                            // An empty answer to a fresh load moves on to the next candidate with
                            // the same distance; with two image locations and no POIs at the
                            // first, the second is queried next.
                            if (response.isEmpty() && !isLoadingMoreData) {
                                loadDataWithDistance(distance);
                            } else {
                                // Results replace the list rather than being appended, so a
                                // load-more response for 10 items supersedes the first 5.
                                adapter.clear();
                                adapter.addAll(response);
                                adapter.notifyDataSetChanged();
                            }
                            isLoadingMoreData = false;
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // A failure also tries the next candidate, but during a load-more the
                            // flag is still set at this call, so the same location is queried
                            // again.
                            loadDataWithDistance(distance);
                            isLoadingMoreData = false;
                        }
                    }
            );

        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.toast_no_place_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns each image that has both coordinates into a candidate, in image order, and skips
     * images missing either one. The coordinates pass through float before they are stored, so
     * they keep only float precision.
     */
    private void retrievePossibleLocations() {
        for (ImageItem item : getContent().getImages()) {
            if (item.getLatitude() != null && item.getLongitude() != null) {
                Location location = new Location("IMAGE");
                location.setLatitude(item.getLatitude().floatValue());
                location.setLongitude(item.getLongitude().floatValue());
                Log.v(TAG, "Possible Location: " + location.toString());
                possibleLocations.add(location);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix counts, and only if the timeout has not already fired.
        if (!receivedPosition) {
            receivedPosition = true;
            Log.d(TAG, "Getting Location: " + location);

            // Only update location once
            removeLocationUpdates(SelectPositionFragment.this);

            // Stop handler
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }

            // The fix goes behind any image locations, so it is queried only after those have
            // returned nothing or failed.
            possibleLocations.add(location);

            // Hide progress dialog
            ProgressUtils.hideDialog(progressDialog);

            // Load data
            loadDataWithDistance(5);
        }
    }
}
