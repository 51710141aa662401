/*
 * Shows the user's notifications in a pull-to-refresh list: unread ones first, then a divider row,
 * then read ones, each group newest first. A load can start in three ways: a pull, onDisplay when
 * a reload is pending, or the new-notifications button. Every load fetches read notifications and
 * then chains a fetch of unread ones. finishedLoading merges each batch into the adapter and ends
 * the refresh once both refresh flags are cleared. A badge receiver, registered with the view and
 * removed in onDestroy, either offers the button or marks a reload for the next onDisplay, and
 * tapping a row opens the document, an image gallery or the author's profile and sends a tracking
 * event.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.core.types.NotificationType;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment used for displaying the notifications-layout.
 */
public class NotificationFragment extends PulsschlagFragment {
    private static final String TAG = NotificationFragment.class.getSimpleName();
    /**
     * Limit to constrain the number of loaded notifications.
     */
    private int limit = 50;

    private PullToRefreshListView list;
    private NotificationArrayAdapter arrayAdapter;

    /**
     * True from loadData until both the read and the unread batch have been handled; it blocks
     * overlapping loads in onRefresh and makes the badge receiver ignore rises.
     */
    private boolean isLoadingData = false;
    /**
     * Starts true so the first onDisplay loads; it is set again when a badge rise arrives while
     * hidden, or when a load found unread items.
     */
    private boolean shouldReloadData = true;

    /**
     * Cleared once the unread batch is handled; together with isRefreshingOldObjects it tells
     * finishedLoading when the whole refresh has ended.
     */
    private boolean isRefreshingNewObjects = false;
    private boolean isRefreshingOldObjects = false;
    /**
     * Makes the adapter be emptied at most once per load, when the first non-empty batch arrives,
     * so the second batch is added to the first instead of replacing it; if both batches are empty
     * the previous rows stay.
     */
    private boolean isListCleared = false;
    /**
     * Set by onDisplay and cleared by onClose; it decides whether a badge rise shows the button or
     * only marks a reload.
     */
    private boolean isVisible = false;
    /**
     * Badge count of the last broadcast. Broadcasts arrive after the load that sent them has
     * finished, so only a rise above it counts as new notifications.
     */
    private int lastBadgeCount = 0;

    /**
     * Kept so the receiver is registered only once even when the view is created again, and so
     * onDestroy can unregister it.
     */
    private BroadcastReceiver badgeReceiver;
    private ActionButton newNotificationsButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.notification_frame, null);
        newNotificationsButton = (ActionButton) view.findViewById(R.id.new_notifications_button);
        list = (PullToRefreshListView) view.findViewById(R.id.list);
        newNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewNotifications(v);
            }
        });

        ListView listView = list.getRefreshableView();
        list.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));
        arrayAdapter = new NotificationArrayAdapter(getActivity().getApplicationContext(), R.layout.notification_cell);
        list.setAdapter(arrayAdapter);
        list.setShowViewWhileRefreshing(true);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                NotificationFragment.this.onRefresh();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position is one ahead of the adapter index, so one is subtracted
                // before the lookup; divider rows do nothing when tapped.
                final NotificationItem item = arrayAdapter.getItem(position - 1);
                if (item.isSection())
                    return;

                // These defaults are what gets tracked when the type matches none of the cases
                // below: the event is still sent with the document label and Long.MAX_VALUE.
                int trackingLabel = R.string.tracking_label_notification_document;
                Long trackingIdentifier = Long.MAX_VALUE;

                final Notification notification = item.getNotification();
                switch (notification.getType()) {
                    case LIKE_DOCUMENT:
                    case COMMENT_DOCUMENT:
                    case LOTTERY_CLICK:
                    case LOTTERY_MEDIA:
                    case LOTTERY_QUESTION:
                    case LOTTERY_TAG:
                        trackingLabel = R.string.tracking_label_notification_document;
                        trackingIdentifier = notification.getDocumentIdentifier();

                        // A progress dialog covers the details request, and every branch below
                        // hides it before navigating or showing the error toast.
                        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
                        final Document document = Document.Builder().setId(notification.getDocumentIdentifier());

                        HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                // Only like counts from 1 to 4 fetch the liking users before
                                // opening the details; with 0 there is nothing to fetch and above
                                // 4 the details open without them. For example, with 3 likes
                                // getLikesForDocument is called with 0 and 3, and the users are
                                // added to the document before the push.
                                if (document.getLikeCount() == 0 || document.getLikeCount() > 4) {
                                    ProgressUtils.hideDialog(dialog);
                                    getMainActivity()
                                            .pushFragment(DetailsFragment.Builder(document))
                                            .closeSlidingPanels();
                                    return;
                                }

                                HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                                    @Override
                                    public void onSuccess(List<User> response) {
                                        ProgressUtils.hideDialog(dialog);
                                        document.addAndInitializeLikes(response, getResources());
                                        getMainActivity()
                                                .pushFragment(DetailsFragment.Builder(document))
                                                .closeSlidingPanels();
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        ProgressUtils.hideDialog(dialog);
                                        Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                ProgressUtils.hideDialog(dialog);
                                Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    case LIKE_IMAGE:
                    case COMMENT_IMAGE:
                        trackingLabel = R.string.tracking_label_notification_image;
                        trackingIdentifier = notification.getImage().getId();

                        // The single image is wrapped in a document with id Long.MAX_VALUE so the
                        // gallery can show it, opening at index 0.
                        Document imageDocument = Document.Builder()
                                .addImage(notification.getImage())
                                .setId(Long.MAX_VALUE);

                        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                        intent.putExtra("document", imageDocument);
                        intent.putExtra("POSITION", 0);
                        getActivity().startActivity(intent);
                        break;
                    case NEW_FOLLOWER:
                        trackingLabel = R.string.tracking_label_notification_user;
                        trackingIdentifier = notification.getAuthor().getId();

                        UserProfileFragment fragment = UserProfileFragment.Builder().setUser(notification.getAuthor());
                        getMainActivity().pushFragment(fragment);
                        getMainActivity().closeSlidingPanels();
                        break;
                }
                // Sent after the switch, so it also fires for document taps whose details request
                // is still running or later fails.
                Tracking.shared().gaSendEvent(R.string.tracking_category_ux, R.string.tracking_action_click,
                        trackingLabel, trackingIdentifier);
            }
        });

        if (badgeReceiver == null) {
            badgeReceiver = BroadcastUtils.registerForBadgeUpdate(getActivity(), new BroadcastUtils.UpdateBadgeHandler() {
                @Override
                public void run(Intent intent) {
                    // Example: with a last count of 2, a broadcast of 3 is a rise and, when
                    // visible, shows the button with text formatted for 3; a broadcast of 0 only
                    // lowers lastBadgeCount. The count is recorded even while loading, so a rise
                    // that arrives during a load is not offered afterwards.
                    int badgeCount = intent.getIntExtra("badge", 0);
                    boolean rose = badgeCount > lastBadgeCount;
                    lastBadgeCount = badgeCount;
                    if (!isLoadingData) {
                        if (rose) {
                            if (isVisible) {
                                // A count of exactly 1 picks the singular text, any other count
                                // the plural one.
                                String buttonText = String.format(getString(badgeCount == 1
                                                ? R.string.notifications_new_one
                                                : R.string.notifications_new_more),
                                        badgeCount);
                                newNotificationsButton.setText(buttonText);
                                newNotificationsButton.setVisibility(View.VISIBLE);
                            } else {
                                shouldReloadData = true;
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Nulled after unregistering so that a later onCreateView would register a fresh receiver.
        if (badgeReceiver != null) {
            BroadcastUtils.unregisterReceiver(getActivity(), badgeReceiver);
            badgeReceiver = null;
        }

        super.onDestroy();
    }

    public void onDisplay() {
        isVisible = true;
        Tracking.shared().gaTrackView(R.string.tracking_notifications);
        // The flag is cleared before refreshData so that repeated onDisplay calls do not queue
        // more loads; a load that finds unread items sets it again.
        if (shouldReloadData) {
            shouldReloadData = false;
            refreshData();
        }
    }

    public void onClose() {
        isVisible = false;
    }

    private void onNewNotifications(View v) {
        // The button is hidden right away; it only reappears on a later badge rise while visible.
        refreshData();
        v.setVisibility(View.GONE);
    }

    /**
     * Called manually for refresh of data
     * Refreshes data in a smooth way.
     */
    @SuppressWarnings("deprecation")
    private void refreshData() {
        // Runs the refresh 500 ms later on the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                list.setRefreshing();
                // setRefreshing only shows the indicator; the load itself starts here.
                onRefresh();
            }
        }, 500);
    }

    /**
     * called when user pulled view to refresh
     * should start the loading
     */
    @SuppressWarnings("deprecation")
    private void onRefresh() {
        // A call during a running load is dropped. Otherwise both flags are raised so that
        // finishedLoading ends the refresh only after both the read and the unread batch have come
        // back.
        if (!isLoadingData) {
            isRefreshingOldObjects = true;
            isRefreshingNewObjects = true;
            loadData();
        }
    }

    /**
     * Loads the notifications from service.
     */
    private void loadData() {
        isLoadingData = true;
        // Read notifications are fetched first, and finishedLoading for READ starts the unread
        // request, so the two requests never run in parallel.
        HttpClient.shared().getNotifications(limit, NotificationReadType.READ, new ResponseHandler<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> response) {
                finishedLoading(response, NotificationReadType.READ);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed request counts as an empty batch, so the chain goes on and the refresh
                // still completes.
                finishedLoading(DataUtils.emptyNotifications(), NotificationReadType.READ);
            }
        });
    }

    /**
     * Called when loading is complete.
     *
     * @param notifications the notifications loaded.
     * @param type          the type of notification which was loaded. (read or unread ?)
     */
    private void finishedLoading(List<Notification> notifications, final NotificationReadType type) {
        Log.v(TAG, "Loaded Notifications of type: " + type.name() + " is " + notifications.size());
        // Each notification is wrapped with the read type of its batch, which the sort below uses
        // to group rows.
        List<NotificationItem> items = new ArrayList<NotificationItem>(notifications.size());
        for (Notification notification : notifications) {
            items.add(new NotificationItem().setNotification(notification).setType(type));
        }

        // Clears the old rows only when there is something new to show, and only for the first
        // such batch of this load.
        if (items.size() > 0 && !isListCleared) {
            arrayAdapter.clear();
            isListCleared = true;
        }

        switch (type) {
            case READ:
                isRefreshingOldObjects = false;
                // A divider is added only when read items exist, so it never shows without read
                // rows below it.
                if (items.size() > 0)
                    items.add(new NotificationItem().setSection(true));

                HttpClient.shared().getNotifications(limit, NotificationReadType.UNREAD, new ResponseHandler<List<Notification>>() {
                    @Override
                    public void onSuccess(List<Notification> response) {
                        finishedLoading(response, NotificationReadType.UNREAD);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        finishedLoading(DataUtils.emptyNotifications(), NotificationReadType.UNREAD);
                    }
                });
                break;
            case UNREAD:
                isRefreshingNewObjects = false;
                // The number of unread items is broadcast as the new badge count. Any unread item
                // also marks a reload, so the next onDisplay fetches again.
                BroadcastUtils.badgeUpdate(getActivity(), items.size());
                if (items.size() > 0)
                    shouldReloadData = true;
                break;
        }

        // isLoadingData is true for every batch reached through loadData, so each batch is added
        // and the whole adapter is sorted again.
        if (isLoadingData) {
            arrayAdapter.addAll(items);
            // Puts unread before read and, within one read type, newer dates first; the divider,
            // whose type is null, sorts after every unread item and before every read item. The
            // result is unread rows, divider, read rows, and pairs that both have a null type
            // compare equal.
            arrayAdapter.sort(new Comparator<NotificationItem>() {
                @Override
                public int compare(NotificationItem one, NotificationItem two) {
                    if (one.getType() != null && two.getType() != null) {
                        if (one.getType() == NotificationReadType.UNREAD && two.getType() == NotificationReadType.READ)
                            return -1;
                        if (two.getType() == NotificationReadType.UNREAD && one.getType() == NotificationReadType.READ)
                            return 1;
                        return two.getNotification().getDate().compareTo(one.getNotification().getDate());
                    } else if (one.isSection() && two.getType() != null) {
                        return two.getType() == NotificationReadType.UNREAD ? 1 : -1;
                    } else if (two.isSection() && one.getType() != null) {
                        return one.getType() == NotificationReadType.UNREAD ? -1 : 1;
                    }

                    return 0;
                }
            });
        }

        // Once both batches have cleared their flags, the pull indicator stops and the load state
        // is reset for the next refresh.
        if (!isRefreshingOldObjects && !isRefreshingNewObjects) {
            Log.v(TAG, "Refreshing complete");
            list.onRefreshComplete();
            isLoadingData = false;
            isListCleared = false;
        }
    }

    /**
     * CustomArrayAdapter for ListView
     */
    private class NotificationArrayAdapter extends ArrayAdapter<NotificationItem> {

        public NotificationArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Divider rows are inflated fresh and carry no tag, so when one is offered for reuse the
         * tag check inflates a new cell instead of casting a null holder. Every cell is reset by
         * prepareForReuse before binding, so a reused row never keeps the previous image, text or
         * lottery indicator.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CellViewHolder holder;
            if (view == null || view.getTag() == null) {
                view = layoutInflater.inflate(R.layout.notification_cell, parent, false);
                holder = new CellViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (CellViewHolder) view.getTag();
            }
            prepareForReuse(holder);

            NotificationItem item = getItem(position);
            if (item.isSection()) {
                return (TextView) layoutInflater.inflate(R.layout.notification_section, null);
            } else {
                final Notification notification = item.getNotification();
                holder.lotteryIndicator.setVisibility(notification.isLottery() ? View.VISIBLE : View.GONE);

                ViewUtils.setAvatarForUser(holder.avatar, notification.getAuthor(), getResources());
                // The image view stays hidden from the reset unless the notification has an image.
                if (notification.getImage() != null) {
                    holder.image.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(notification.getImage().getThumb(), holder.image);
                }
                holder.textLabel.setText(notification.getFormattedText(getResources()));
                // A tap on the avatar opens the author's profile, separate from the row tap
                // handled by the list.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfileFragment fragment = UserProfileFragment.Builder().setUser(notification.getAuthor());
                        getMainActivity().pushFragment(fragment);
                        getMainActivity().closeSlidingPanels();
                    }
                });

                return view;
            }
        }

        /**
         * Puts every view of the row back to empty and hidden, so the binding in getView only
         * needs to fill what the current item has.
         */
        private void prepareForReuse(CellViewHolder holder) {
            holder.avatar.setImageDrawable(null);
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
            holder.textLabel.setText(null);
            holder.lotteryIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * ViewHolder to keep a reference to the views in each row.
     */
    static class CellViewHolder {
        private ImageView avatar;
        private ImageView image;
        private TextView textLabel;
        private View lotteryIndicator;

        public CellViewHolder(View v) {
            lotteryIndicator = v.findViewById(R.id.lottery_indicator);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            textLabel = (TextView) v.findViewById(R.id.text);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }

    /**
     * Container to differentiate the different notification types from each other.
     */
    static class NotificationItem {
        private Notification notification;
        private boolean section = false;
        private NotificationReadType type;

        public Notification getNotification() {
            return notification;
        }

        public boolean isSection() {
            return section;
        }

        public NotificationItem setSection(boolean section) {
            this.section = section;
            return this;
        }

        public NotificationItem setNotification(Notification notification) {
            this.notification = notification;
            return this;
        }

        public NotificationReadType getType() {
            return type;
        }

        public NotificationItem setType(NotificationReadType type) {
            this.type = type;
            return this;
        }
    }
}
