/*
 * Shows five switches, each bound to one notification flag in Preferences.general(), and saves a
 * flag as soon as its switch is flipped. The item ids 1 to 5 are the link: the same id picks the
 * preference getter when a cell is drawn and the setter when the switch changes. A new option
 * therefore needs a string, a ListItem and matching cases in both switches. After each change the
 * device registration is sent again if a device token is stored.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationOptionsFragment extends PulsschlagFragment {

    private final static String TAG = NotificationOptionsFragment.class.getSimpleName();

    private ListView list;
    private OptionsArrayAdapter arrayAdapter;
    /**
     * Kept on the fragment, so it outlives a rebuilt view; the isEmpty check below stops the five
     * items from being added again when the view is recreated.
     */
    private List<ListItem> items = new ArrayList<>();

    public NotificationOptionsFragment() {
        navigationTitle = R.string.notification_options_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.options_frame, null);

        list = (ListView)view.findViewById(R.id.list);

        if (items.isEmpty()) {
            items.add(new ListItem(1, getString(R.string.notification_options_1)));
            items.add(new ListItem(2, getString(R.string.notification_options_2)));
            items.add(new ListItem(3, getString(R.string.notification_options_3)));
            items.add(new ListItem(4, getString(R.string.notification_options_4)));
            items.add(new ListItem(5, getString(R.string.notification_options_5)));
        }

        // A new adapter is built for each view, but over the same items list.
        arrayAdapter = new OptionsArrayAdapter(getActivity(), R.layout.options_toggle_cell, items);
        // A blank header, sized from ViewUtils.dpInPx(20, ...), adds space above the first switch.
        // It takes list position 0, so adapter item n sits at list position n + 1.
        View headerView = new View(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(20, getResources()));
        headerView.setLayoutParams(lp);
        list.addHeaderView(headerView);
        list.setAdapter(arrayAdapter);

        // Positions passed here count the header; the switches react through their own listeners
        // set in getView.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_push);
    }

    /**
     * The id selects the preference flag and the name is the label shown in the cell.
     */
    private static class ListItem {

        private int id;
        private String name;

        public ListItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }

    private class OptionsArrayAdapter extends ArrayAdapter<ListItem> {

        public OptionsArrayAdapter(Context context, int resource, List<ListItem> objects) {
            super(context, resource, objects);
        }

        /**
         * Cells are reused: a recycled view brings its ViewHolder in its tag, while a new view is
         * inflated and tagged once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.options_toggle_cell, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            final ListItem item = getItem(position);

            holder.titleLabel.setText(item.getName());

            // A recycled cell still has the listener of the item it showed before; without this,
            // setChecked below would write that item's flag.
            holder.toggle.setOnCheckedChangeListener(null);
            // An id outside 1 to 5 leaves the switch in whatever state the recycled cell had.
            switch (item.getId()) {
                case 1:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLikesOnPosts());
                    break;
                case 2:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLikesOnImages());
                    break;
                case 3:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForComments());
                    break;
                case 4:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForFollower());
                    break;
                case 5:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLottery());
                    break;
            }
            // The listener captures the item shown now and is attached only after setChecked, so
            // only a flip by the user writes a flag, never the drawing of the cell. When no device
            // token is stored, the change stays on the device.
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    switch (item.getId()) {
                        case 1:
                            Preferences.general().setNotificationsForLikesOnPosts(isChecked);
                            break;
                        case 2:
                            Preferences.general().setNotificationsForLikesOnImages(isChecked);
                            break;
                        case 3:
                            Preferences.general().setNotificationsForComments(isChecked);
                            break;
                        case 4:
                            Preferences.general().setNotificationsForFollower(isChecked);
                            break;
                        case 5:
                            Preferences.general().setNotificationsForLottery(isChecked);
                            break;
                    }
                    // The server learns the flags only through the device registration.
                    if (!Strings.isNullOrEmpty(Preferences.general().getDeviceToken())) {
                        HttpClient.shared().registerDeviceToken();
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Keeps the cell's label and switch so a reused cell does not need another findViewById.
     */
    private static class ViewHolder {

        private TextView titleLabel;
        private Switch toggle;

        public ViewHolder(View v) {
            titleLabel = (TextView)v.findViewById(R.id.title);
            toggle = (Switch)v.findViewById(R.id.toggle);
        }

    }

}
