/*
 * Builds the settings menu as one flat list in which section headers and tappable entries are both
 * ListItems, told apart by their type. Every entry has a fixed id, and a tap is dispatched on that
 * id, so pushing a sub-screen through the main activity or logging out does not depend on the
 * entry's position. The share entry exists only when Facebook and Facebook login are both enabled,
 * so positions can shift while ids stay the same. The list and its adapter are fields, so a
 * rebuilt view reuses them.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;

import java.util.ArrayList;
import java.util.List;

public class OptionsFragment extends PulsschlagFragment {

    private final static String TAG = OptionsFragment.class.getSimpleName();

    private ListView list;
    private OptionsArrayAdapter arrayAdapter;
    /**
     * Filled only once and kept with the adapter across rebuilt views, so the isEmpty check stops
     * the entries from being added twice.
     */
    private List<ListItem> items = new ArrayList<>();

    public OptionsFragment() {
        navigationTitle = R.string.options_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.options_frame, null);

        list = (ListView)view.findViewById(R.id.list);

        // Section ids are single digits, and an entry's id is its section number times ten plus
        // its place: 23 is the third entry of section 2. With the share entry the list has 11
        // rows; without it, 10.
        if (items.isEmpty()) {
            items.add(new ListItem(1, getString(R.string.options_header_settings), ListItem.TYPE_SECTION));
            items.add(new ListItem(11, getString(R.string.options_item_push), ListItem.TYPE_ITEM));
            // Checked only when the list is first filled; a later change of the flags does not add
            // or remove the entry while this fragment lives.
            if (Definitions.social().isFacebookAvailable() && Definitions.social().isFacebookLoginAvailable()) {
                items.add(new ListItem(12, getString(R.string.options_item_share), ListItem.TYPE_ITEM));
            }
            items.add(new ListItem(13, getString(R.string.options_item_profile), ListItem.TYPE_ITEM));

            items.add(new ListItem(2, getString(R.string.options_header_informations), ListItem.TYPE_SECTION));
            items.add(new ListItem(21, getString(R.string.options_item_disclaimer), ListItem.TYPE_ITEM));
            items.add(new ListItem(22, getString(R.string.options_item_privacy), ListItem.TYPE_ITEM));
            items.add(new ListItem(23, getString(R.string.options_item_codex), ListItem.TYPE_ITEM));
            items.add(new ListItem(24, getString(R.string.options_item_imprint), ListItem.TYPE_ITEM));

            // A section with an empty name, which shows as a blank gap above the logout entry.
            items.add(new ListItem(3, "", ListItem.TYPE_SECTION));
            items.add(new ListItem(31, getString(R.string.options_item_logout), ListItem.TYPE_ITEM));
        }

        // Built once and attached again to each new ListView.
        if (arrayAdapter == null) {
            arrayAdapter = new OptionsArrayAdapter(getActivity(), R.layout.options_cell, items);
        }
        list.setAdapter(arrayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // No header view is added here, so the click position maps directly to the adapter
                // item.
                ListItem item = arrayAdapter.getItem(position);
                // Section ids 1, 2 and 3 match no case, so tapping a header does nothing.
                switch (item.getId()) {
                    case 11:
                        NotificationOptionsFragment fragment = new NotificationOptionsFragment();
                        getMainActivity().pushFragment(fragment);
                        break;
                    case 12:
                        getMainActivity().pushFragment(ShareFragment.Builder());
                        break;
                    case 13:
                        ProfileOptionsFragment profileFragment = new ProfileOptionsFragment();
                        getMainActivity().pushFragment(profileFragment);
                        break;
                    case 21:
                        DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
                        getMainActivity().pushFragment(disclaimerFragment);
                        break;
                    case 22:
                        PrivacyFragment privacyFragment = new PrivacyFragment();
                        getMainActivity().pushFragment(privacyFragment);
                        break;
                    case 23:
                        CodexFragment codexFragment = new CodexFragment();
                        getMainActivity().pushFragment(codexFragment);
                        break;
                    case 24:
                        ImprintFragment imprintFragment = new ImprintFragment();
                        getMainActivity().pushFragment(imprintFragment);
                        break;
                    // Clears the login through Preferences and closes the activity with RESULT_OK,
                    // the same code LoginFragment sends after a successful login.
                    case 31:
                        Preferences.general().logout();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_profile_settings);
    }

    /**
     * The type is TYPE_SECTION or TYPE_ITEM and decides how the cell is drawn; the id drives the
     * click dispatch.
     */
    private static class ListItem {

        public static final int TYPE_SECTION = 0;
        public static final int TYPE_ITEM = 1;

        private int type;
        private int id;
        private String name;

        public ListItem(int id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public int getType() {
            return type;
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
         * All rows share options_cell, and a recycled view may have shown the other type. Both
         * cases therefore set the background and the image visibility, so no state carries over
         * from the previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.options_cell, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            final ListItem item = getItem(position);

            switch (item.getType()) {
                case ListItem.TYPE_SECTION:
                    // A background of 0 is fully transparent, so a header has no white bar and no
                    // image.
                    holder.titleLabel.setBackgroundColor(0);
                    holder.image.setVisibility(View.GONE);
                    break;
                case ListItem.TYPE_ITEM:
                    holder.titleLabel.setBackgroundColor(Color.WHITE);
                    holder.image.setVisibility(View.VISIBLE);
                    break;
            }

            holder.titleLabel.setText(item.getName());

            return convertView;
        }

    }

    /**
     * Keeps the cell's label and image so a reused cell does not need another findViewById.
     */
    private static class ViewHolder {

        private TextView titleLabel;
        private ImageView image;

        public ViewHolder(View v) {
            titleLabel = (TextView)v.findViewById(R.id.title);
            image = (ImageView)v.findViewById(R.id.image);
        }

    }

}
