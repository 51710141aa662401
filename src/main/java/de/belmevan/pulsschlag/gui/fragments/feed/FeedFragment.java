/*
 * Shows a pull-to-refresh list of Document posts, fetched page by page, with up to two ad rows
 * mixed in, each row built by the inner FeedArrayAdapter. A refresh from a pull, refreshData or
 * onResume resets offset and sets isReloadingData. A row near the end of the page advances offset
 * by limit. Both paths run loadData, which marks a load as running. The result comes back through
 * pageHandler into finishedLoading, which replaces or appends rows and clears the loading flags.
 * The adapter reads the fragment's ad flags, offset and limit. Two broadcast receivers patch posts
 * already listed and are unregistered in onDestroy.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.digitalsunray.advantage.EventHandler;
import com.digitalsunray.advantage.util.ENUM;
import com.google.common.base.Strings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.LotteryType;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.HttpUtils;
import de.belmevan.pulsschlag.util.ShareUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own FeedCellListener: buttons in each row call back into onCommentButton,
 * onShareButton, onAuthor, onLocation and onLottery through the adapter's weak reference to this
 * fragment.
 */
public class FeedFragment extends PulsschlagFragment implements FeedCellListener {

    private final static String TAG = FeedFragment.class.getSimpleName();
    /**
     * Created only when still null in onCreateView, so the loaded posts outlive a recreated view.
     * It holds only posts; its getCount and getItem overlay the ad rows on top of them.
     */
    protected FeedArrayAdapter arrayAdapter;
    protected ImageButton participateButton;
    protected ImageButton goToTopButton;
    /**
     * Read only in onCreateView, so it takes effect only if set before the view is created.
     */
    protected boolean hideParticipateButton = false;
    protected RelativeLayout progressBar;
    protected PullToRefreshListView list;
    protected View emptyView;
    /**
     * When set before onCreateView, it is added as a list header. It shifts item-click positions
     * by one and keeps the adapter's isEmpty false.
     */
    protected View headerView;
    /**
     * Holds the empty view's text, which onCreateView blanks so no empty message shows before the
     * first load; finishedLoading puts it back.
     */
    private CharSequence cachedEmptyText;
    /**
     * Guards onRefresh and onLoadMore so only one request runs at a time. Set in loadData and
     * cleared in finishedLoading.
     */
    private boolean isLoadingData = false;
    /**
     * Chooses how finishedLoading uses a result: when true the rows are replaced and the list
     * scrolls to the top, when false the page is appended.
     */
    private boolean isReloadingData = false;
    /**
     * Starts true so the first onResume always loads, whatever the timer holds. loadData clears it
     * once an activity is present.
     */
    private boolean shouldReloadData = true;
    /**
     * Previous first visible row, compared in onScroll to tell scrolling up from scrolling down;
     * -1 means no scroll has been seen yet.
     */
    private int lastFirstVisibleItem = -1;
    private boolean dataSetChanged = false;
    private BroadcastReceiver updateDocumentViewReceiver;
    private BroadcastReceiver updateSnapshotReceiver;
    /**
     * Index of the first post in the page being requested. onRefresh sets it to 0 and each
     * onLoadMore adds limit, giving 0, 20, 40 with the default limit.
     */
    protected int offset = 0;
    /**
     * Page size. Besides stepping offset, it sets where getView starts the next page: past row
     * offset + limit - 11.
     */
    protected int limit = 20;
    //Refresh caching
    private long timer = 0;
    //ADVANTAGE
    protected AdvantageUtils.AdvancedAdvantage firstAd, secondAd;
    /**
     * True only between an ad's successful adLoaded and its adError or adClosed. The adapter
     * counts and places ad rows only while these are true.
     */
    protected boolean firstAdLoaded = false, secondAdLoaded = false;

    /**
     * Builds the list view, attaches the adapter, header, empty view, footer and listeners, and
     * registers the two receivers once per fragment instance.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, which is why the inflate-params lint warning is suppressed;
        // the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.feed_frame, null);
        prepareViewForLottery(view);
        list = (PullToRefreshListView) view.findViewById(R.id.feed_list);
        participateButton = (ImageButton) view.findViewById(R.id.feed_participate_button);
        goToTopButton = (ImageButton) view.findViewById(R.id.go_to_top);
        // Footer row shown only while onLoadMore fetches a further page; onRefresh and
        // finishedLoading hide it again.
        progressBar = (RelativeLayout) inflater.inflate(R.layout.feed_progress_bar, null, false);

        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedFragment.this.onGoToTop(v);
            }
        });

        participateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedFragment.this.onContribute(v);
            }
        });

        //Creating the Adapter ;)
        if (arrayAdapter == null) {
            // Uses the application context, so the adapter holds no activity. Resources for
            // margins still come from the fragment, so it must be attached here.
            arrayAdapter = new FeedArrayAdapter(getActivity().getApplicationContext(), R.layout.feed_cell, this);
        }

        // The inner ListView of the pull-to-refresh wrapper is where the header, footer and
        // recycler listener are attached. The header goes in before setAdapter.
        ListView listView = list.getRefreshableView();
        //Header
        if (headerView != null) {
            listView.addHeaderView(headerView);
        }
        list.setAdapter(arrayAdapter);

        //Empty View
        list.setEmptyView(emptyView != null ? emptyView : inflater.inflate(R.layout.list_empty_view, null));

        // Only a TextView empty view has its text cached and cleared; any other empty view is
        // shown as it is.
        if (listView.getEmptyView() instanceof TextView) {
            TextView textEmptyView = (TextView) listView.getEmptyView();
            cachedEmptyText = textEmptyView.getText();
            textEmptyView.setText(null);
        }

        //Showing the loading Indicator
        listView.addFooterView(progressBar);

        //this is mainly for recycleing the views in ImageGallery ;)
        listView.setRecyclerListener(new RecycleHolder());


        //Register Listener
        list.setShowViewWhileRefreshing(true);

        // Drives the go-to-top button from the scroll direction only; the scroll-state callback is
        // left empty.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Near the top, with row 0 or 1 first, the button is hidden. Further down, it is
                // shown when scrolling up and hidden when scrolling down. For example, a first row
                // going from 10 to 8 shows it, and 8 to 12 hides it.
                if (firstVisibleItem < 2) {
                    goToTopButton.setVisibility(View.GONE);
                } else if (lastFirstVisibleItem != firstVisibleItem) {
                    if (lastFirstVisibleItem < firstVisibleItem)
                        goToTopButton.setVisibility(View.GONE);
                    if (lastFirstVisibleItem > firstVisibleItem)
                        goToTopButton.setVisibility(View.VISIBLE);
                }
                // Stored on every callback, including the near-top case, so the next comparison is
                // against the latest position.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

        // A user pull goes through onRefresh, which ignores the pull while a load is already
        // running.
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                FeedFragment.this.onRefresh();
            }
        });

        // Opens the tapped post's details, skipping header rows and ad rows.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Removes the custom header so the position counts from the same start whether or
                // not a header is set.
                if (headerView != null)
                    position--;

                // Position 0 is skipped and post rows map to adapter index position - 1. Adapter
                // index 1 is the first ad and index 4 the second, so list positions 2 and 5 are
                // ignored while those ads are loaded. With a header and the first ad loaded, a tap
                // at 3 becomes 2 and is ignored; a tap at 4 becomes 3 and opens getItem(2).
                if (position > 0 && (!Definitions.advertisment().isUsingAdvantage() || !((position == 2 && firstAdLoaded) || (position == 5 && secondAdLoaded)))) {
                    Document document = arrayAdapter.getItem(position - 1);
                    getMainActivity().pushFragment(DetailsFragment.Builder(document));
                }
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        participateButton.setVisibility(hideParticipateButton ? View.INVISIBLE : View.VISIBLE);

        //Setting up Receiver
        if(updateDocumentViewReceiver==null)
            updateDocumentViewReceiver = BroadcastUtils.registerForUpdatingDocumentView(getActivity(), new BroadcastUtils.DocumentImageHandler() {
                @Override
                public void run(Long documentIdentifier, Image image) {
                // Registered only while the field is null, so a recreated view adds no second
                // receiver. The handler scans the adapter for the post with the broadcast id, puts
                // the image first in that post's images and rebinds. If no row has that id,
                // nothing happens.
                Document document = null;
                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    if (arrayAdapter.getItem(i).getId().longValue() == documentIdentifier.longValue()) {
                        document = arrayAdapter.getItem(i);
                        break;
                    }
                }

                if (document != null) {
                    document.addImageOnFirstPosition(image);
                    arrayAdapter.notifyDataSetChanged();
                }
            }
        });

        // Registered on the application context, and onDestroy unregisters it with that same
        // context. On a match by id, the listed post takes the other post's snapshot data and the
        // rows are rebound.
        if(updateSnapshotReceiver==null)
            updateSnapshotReceiver = BroadcastUtils.registerForUpdatingSnapshot(getActivity().getApplicationContext(), new BroadcastUtils.UpdateSnapshotHandler() {
                @Override
                public void run(Document otherDocument) {
                    Document document = null;
                    for (int i = 0; i < arrayAdapter.getCount(); i++) {
                        if (arrayAdapter.getItem(i).getId().longValue() == otherDocument.getId().longValue()) {
                            document = arrayAdapter.getItem(i);
                            break;
                        }
                    }

                    if (document != null) {
                        document.updateSnapshotWithDocument(otherDocument);
                        arrayAdapter.notifyDataSetChanged();
                    }
                }
            });
        //Finished Creating View
        return view;
    }

    /**
     * Reloads when the last load is stale or the list needs one; otherwise it keeps the rows. Then
     * it wires and shows any ads made by createAds.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Only reload, if last download was more than 10 minutes ago!
        long now = new Date().getTime();
        // The timer holds the time, in milliseconds, at which the last load started. For example,
        // a load started 11 minutes ago gives 660000 > 600000 and reloads, while one started 3
        // minutes ago reloads only if shouldReloadData is set or the adapter has no rows.
        if ((now - timer > 10 * 60 * 1000) || shouldReloadData || (arrayAdapter.getCount() == 0 && getMainActivity() != null)) {
            // Posted on the list so it runs after layout. On the main activity's first start it is
            // held back 1000 ms, otherwise it runs at once.
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            }, getMainActivity().firstStart() ? 1000 : 0);
        } else {
            if (dataSetChanged) {
                arrayAdapter.notifyDataSetChanged();
                dataSetChanged = false;
            }
        }

        // The first ad row sits at adapter index 1 and the second at index 4. Each ad's callbacks
        // set its loaded flag and notify the adapter, so getCount and getView add or drop that
        // row.
        if (Definitions.advertisment().isUsingAdvantage()) {
            if (firstAd != null) {
                // The handler is set only when none exists yet, so a resume with the same ad
                // object does not replace it.
                if (firstAd.getEventHandler() == null) {

                    firstAd.setEventHandler(new EventHandler() {

                        @Override
                        public void adResized() {
                            arrayAdapter.notifyDataSetChanged();//TODO TEST erforderlich
                        }

                        @Override
                        public void adNotify(Object arg0) {
                            //NOT USED
                        }

                        @Override
                        public void adLoaded(ENUM.LOADING_STATUS ls) {
                            // Only a load without error makes the row appear; any other loading
                            // status leaves the flag unchanged.
                            if (ls == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
                                firstAdLoaded = true;
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void adExpanded() {
                            arrayAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void adError(String arg0) {
                            // The flag is cleared before notifying, so the rebind removes the ad
                            // row and shifts getItem back to plain post indexes.
                            firstAdLoaded = false;
                            firstAd.closeCurrentAd();
                            arrayAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void adClosed() {
                            // A closed ad drops its row the same way an error does, but
                            // closeCurrentAd is not called again.
                            firstAdLoaded = false;
                            arrayAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // Called on every resume, whether or not a handler was just set.
                AdvantageUtils.tryToShowAd(firstAd);
            }

            // The same wiring as the first ad, driving secondAdLoaded and the row at adapter index
            // 4.
            if (secondAd != null) {
                if (secondAd.getEventHandler() == null) {

                    secondAd.setEventHandler(new EventHandler() {

                        @Override
                        public void adResized() {
                            arrayAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void adNotify(Object arg0) {
                            //NOT USED
                        }

                        @Override
                        public void adLoaded(ENUM.LOADING_STATUS ls) {
                            if (ls == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
                                secondAdLoaded = true;
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void adExpanded() {
                            arrayAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void adError(String arg0) {
                            secondAdLoaded = false;
                            secondAd.closeCurrentAd();
                            arrayAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void adClosed() {
                            secondAdLoaded = false;
                            arrayAdapter.notifyDataSetChanged();
                        }
                    });
                }

                AdvantageUtils.tryToShowAd(secondAd);
            }
        }
    }

    /**
     * Unregisters each receiver with the context it was registered with: the activity for the
     * document-image receiver and the application context for the snapshot receiver.
     */
    @Override
    public void onDestroy() {
        BroadcastUtils.unregisterReceiver(getActivity(), updateDocumentViewReceiver);
        BroadcastUtils.unregisterReceiver(getActivity().getApplicationContext(), updateSnapshotReceiver);
        super.onDestroy();
    }

    /**
     * Closes and hides both ads and sets them to null, so the next createAds before onResume makes
     * fresh ones.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "FeedFragment onPause() called");
        if (firstAd != null) {
            AdvantageUtils.tryToCloseAndHideAd(firstAd);
            firstAd = null;
        }
        if (secondAd != null) {
            AdvantageUtils.tryToCloseAndHideAd(secondAd);
            secondAd = null;
        }
        // Rebinds the rows after the ads are released.
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Makes the two feed ads for the next onResume, which shows them; onPause drops them. Feeds
     * with ads call this before super.onResume.
     */
    protected void createAds() {
        // Both ads are made in the same step, and only while the first one is missing.
        if (Definitions.advertisment().isUsingAdvantage() && firstAd == null) {
            firstAd = AdvantageUtils.getFeedAd(getActivity());
            secondAd = AdvantageUtils.getFeedAd(getActivity());
        }
    }

    /**
     * Jumps straight to the first row without animating; the scroll listener then hides the
     * button, since the first row is below 2.
     */
    private void onGoToTop(View v) {
        list.getRefreshableView().setSelection(0);
    }

    /**
     * Started through the activity, so the result with REQUEST_CODE_CONTENT goes to the activity's
     * onActivityResult, not to this fragment's.
     */
    private void onContribute(View v) {
        Intent intent = new Intent(getActivity(), ContentActivity.class);
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_CONTENT);
    }

    /**
     * Only marks a load as started: clears shouldReloadData, stamps the timer and sets
     * isLoadingData. The result is expected through pageHandler and finishedLoading, which clears
     * the flag again.
     */
    protected void loadData() {
        if (getActivity() != null) {
            shouldReloadData = false;
            timer = new Date().getTime();
            //Progress of loading has been started - prevent to send more requests
            isLoadingData = true;
        } else {
            Log.v(TAG, "Activity is null sorry");
            // Without an activity no load is marked. The refresh indicator is ended so the pull
            // does not spin forever.
            list.onRefreshComplete();
        }
    }

    /**
     * Should be run after loading data has finished.
     *
     * @param documents the loaded documents
     */
    protected void finishedLoading(List<Document> documents) {
        // Puts back the empty text blanked in onCreateView, but only if the text is still blank,
        // so a message set in between stays.
        if (list.getRefreshableView().getEmptyView() instanceof TextView) {
            TextView textEmptyView = (TextView) list.getRefreshableView().getEmptyView();
            if (Strings.isNullOrEmpty(textEmptyView.getText().toString()))
                textEmptyView.setText(cachedEmptyText);
        }

        Log.v(TAG, "FinishedLoading -> Document Count: " + (documents != null ? documents.size() : 0));

        // A reload replaces all rows and scrolls to the top. A further page is appended, and the
        // footer spinner shown by onLoadMore is hidden.
        if (isReloadingData) {
            arrayAdapter.clear();
            arrayAdapter.addAll(documents);
            list.getRefreshableView().smoothScrollToPosition(0);
        } else {
            arrayAdapter.addAll(documents);
            progressBar.setVisibility(View.GONE);
        }

        // Rebinds after the rows change, then ends the pull indicator.
        arrayAdapter.notifyDataSetChanged();
        list.onRefreshComplete();
        // Clearing both flags here is what lets the next onRefresh or onLoadMore start a request.
        isLoadingData = false;
        isReloadingData = false;
    }

    /**
     * Hands a loaded page to finishedLoading. A failure only ends the loading: no page is added
     * and the rows shown stay.
     */
    protected ResponseHandler<List<Document>> pageHandler() {
        return new ResponseHandler<List<Document>>() {
            @Override
            public void onSuccess(List<Document> documents) {
                finishedLoading(documents);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Cleared first so the empty list takes the append branch of finishedLoading,
                // which adds nothing and hides the footer. Otherwise the reload branch would clear
                // the rows.
                isReloadingData = false;
                finishedLoading(new ArrayList<Document>());
            }
        };
    }

    /**
     * Sets isReloadingData at once; 750 ms later it shows the pull indicator and starts the load
     * through onRefresh.
     */
    protected void refreshData() {
        isReloadingData = true;
        // A Handler built with no looper uses the calling thread's looper, so the delayed run
        // comes back on that thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                list.setRefreshing();
                // setRefreshing only shows the indicator; the load itself starts here.
                onRefresh();
            }
        }, 750);
    }

    /**
     * Starts a reload from the first page: hides the footer spinner, resets offset to 0 and marks
     * the load as a reload.
     */
    private void onRefresh() {
        //It is important, that only one request is running
        if (!isLoadingData) {
            // The footer spinner is hidden because during a reload the pull indicator shows the
            // progress instead.
            progressBar.setVisibility(View.GONE);
            offset = 0;
            isReloadingData = true;
            loadData();
        }
    }

    /**
     * Asks for the page after the current one, showing the footer spinner. For example, with
     * offset 20 and limit 20 it requests from offset 40.
     */
    private void onLoadMore() {
        if (!isLoadingData) {
            progressBar.setVisibility(View.VISIBLE);
            offset += limit;
            loadData();
        }
    }

    /**
     * Opens the post's details with display feature 2; the comment links and the show-all label
     * use feature 1.
     */
    @Override
    public void onCommentButton(Document document, int position) {
        DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(2);
        getMainActivity().pushFragment(fragment);
    }

    /**
     * Shares the post's portal link through ShareUtils.
     */
    @Override
    public void onShareButton(Document document, int position) {
        String url = document.getPortalLink();
        ShareUtils.shareUrl(url, getActivity());
    }

    /**
     * Hands the author object to the profile through setUser; the like and comment links use the
     * cache-and-arguments path in showUserProfile.
     */
    @Override
    public void onAuthor(Document document, int position) {
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setUser(document.getAuthor());
        getMainActivity().pushFragment(fragment);
    }

    /**
     * Builds a Tag from the post's point of interest, using its name as the name and its tag as
     * the normalized value. It then opens the feed for that tag.
     */
    @Override
    public void onLocation(Document document, int position) {
        Tag tag = Tag.Builder().setName(document.getPoi().getName()).setNormalized(document.getPoi().getTag());
        TagFeedFragment fragment = new TagFeedFragment();
        fragment.setTag(tag);
        getMainActivity().pushFragment(fragment);
    }

    /**
     * Drops the row position and passes only the post to the base fragment's lottery handling.
     */
    @Override
    public void onLottery(Document document, int position) {
        super.onLottery(document);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*******************************
     * CLASS
     **************************/
    protected class FeedArrayAdapter extends ArrayAdapter<Document> {

        /**
         * Pixel sizes worked out once from the fragment's resources. For example, at a density of
         * 3 they are 15, 30 and 240 px.
         */
        private final int margin5 = ViewUtils.dpInPx(5, getResources());
        private final int margin10 = ViewUtils.dpInPx(10, getResources());
        private final int margin80 = ViewUtils.dpInPx(80, getResources());
        /**
         * Held weakly so the adapter does not keep the fragment alive. Row click listeners call
         * get() on it when tapped.
         */
        private WeakReference<FeedCellListener> listenerReference;

        public FeedArrayAdapter(Context context, int viewResourceId, FeedCellListener feedCellListener) {
            super(context, viewResourceId);
            listenerReference = new WeakReference<>(feedCellListener);
        }

        /**
         * Adds the loaded ad rows to the post count. From 3 posts up, both ads can be counted;
         * with 1 or 2 posts only the first can; with none there are none. For example, 20 posts
         * and both ads loaded give 22 rows, while 2 posts give at most 3.
         */
        @Override
        public int getCount() {
            int count = super.getCount();
            if (Definitions.advertisment().isUsingAdvantage()) {
                if (count >= 3) {
                    count += (firstAdLoaded ? 1 : 0) + (secondAdLoaded ? 1 : 0);
                } else if (count >= 1) {
                    count += (firstAdLoaded ? 1 : 0);
                }
            }
            return count;
        }

        /**
         * The list counts as empty only when there are no rows and no header, so a header-only
         * list does not show the empty view.
         */
        @Override
        public boolean isEmpty() {
            return getCount() == 0 && headerView == null;
        }

        /**
         * Maps a row position to a post index by subtracting the loaded ads before it. With both
         * ads loaded: 0 maps to 0, 2 to 1, 3 to 2, 5 to 3 and 21 to 19. With only the second ad
         * loaded, rows 1 to 3 are unchanged and 5 maps to 4.
         */
        @Override
        public Document getItem(int position) {
            Log.v(TAG, "position: " + position);
            if (Definitions.advertisment().isUsingAdvantage()) {
                Log.v(TAG, "Advantage firstAd:" + firstAdLoaded + " secondAd: " + secondAdLoaded);
                // An ad row (1 or 4) gives the post before it, so every position up to getCount
                // maps to a post.
                if (position >= 4) {
                    if (firstAdLoaded) {
                        position--;
                    }
                    if (secondAdLoaded) {
                        position--;
                    }
                } else if (position >= 1) {
                    if (firstAdLoaded) {
                        position--;
                    }
                }
            }
            Log.v(TAG, "new position: " + position);

            return super.getItem(position);
        }

        /**
         * Returns an ad layout at rows 1 or 4 while that ad is loaded; otherwise it binds a post
         * row. It resets the holder, fills the parts the post has, wires the listeners and may
         * start the next page.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //ADVANTAGE
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (Definitions.advertisment().isUsingAdvantage()) {
                // An ad view can have only one parent, so a layout that already holds it is
                // returned as it is instead of adding the ad to a new one.
                if (position == 1 && firstAdLoaded) {

                    if (firstAd.getParent() != null)
                        return (View) firstAd.getParent();

                    LinearLayout adLayout = (LinearLayout) inflater.inflate(R.layout.feed_ad_cell, null);
                    adLayout.addView(firstAd);
                    return adLayout;

                } else if (position == 4 && secondAdLoaded) {

                    if (secondAd.getParent() != null)
                        return (View) secondAd.getParent();

                    LinearLayout adLayout = (LinearLayout) inflater.inflate(R.layout.feed_ad_cell, null);
                    adLayout.addView(secondAd);
                    return adLayout;
                }
            }

            ViewHolder holder;
            // Ad layouts carry no tag, so they are never reused as post rows; an untagged
            // convertView leads to a fresh feed_cell.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.feed_cell, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            //Padding Top
            ViewUtils.setTopPadding(convertView, ViewUtils.dpInPx(10, getResources()));

            //Reset all Views
            prepareForReuse(holder);
            // Read after prepareForReuse, through the ad-aware getItem, so the post index already
            // skips the ad rows.
            final Document document = getItem(position);

            //Load Details, if necessary
            if (document.isSnapshot()) {
                // A snapshot missing its details gets them requested. The handle is stored so
                // prepareForReuse can cancel the request if the row is rebound. Success rebinds
                // all rows; failure leaves the row as it is.
                if (!document.isFullyInitialized()) {
                    holder.handle = HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.e(TAG, "Details loaded");
                            FeedArrayAdapter.this.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                        }
                    });
                }

            }

            // The author's name and avatar are shown, and the avatar and name open the profile
            // through registerListener.
            User author = document.getAuthor();
            //PROFILE IMAGE
            ViewUtils.setAvatarForUser(holder.avatar, author, getResources());

            //AUTHOR
            holder.authorLabel.setText(author.getName());

            //TIME
            holder.timeLabel.setText(document.getFormattedDate());

            // With a location, the location line is shown, and author and time are pulled up 5dp
            // and aligned to the top. prepareForReuse restores margin 0 and centred gravity.
            if (document.getPoi() != null) {
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.locationLabel.setVisibility(View.VISIBLE);
                holder.locationLabel.setText(document.getPoi().getName());

                ViewUtils.setTopMargin(holder.authorLabel, -margin5);
                holder.authorLabel.setGravity(Gravity.TOP);
                ViewUtils.setTopMargin(holder.timeLabel, -margin5);
                holder.timeLabel.setGravity(Gravity.TOP);
            }

            //teaser
            holder.titleLabel.setText(document.getFormattedTeaserText(getResources()));
            // A sponsored post narrows the top padding from 10dp to 3dp. It moves down the
            // indicator by 7dp when it has a lottery, or the avatar to 17dp otherwise, and shows
            // the ad label.
            if (document.isSponsored()) {
                ViewUtils.setTopPadding(convertView, ViewUtils.dpInPx(3, getResources()));
                if (document.getLottery() != null) {
                    ViewUtils.setTopMargin(holder.advertismentIndicator, ViewUtils.dpInPx(7, getResources()));
                } else {
                    ViewUtils.setTopMargin(holder.avatar, ViewUtils.dpInPx(17, getResources()));
                }
                holder.advertismentLabel.setVisibility(View.VISIBLE);
            }

            //Lottery Button
            if (document.getLottery() != null) {
                // An expired lottery shows the expired label and lays the gallery below it. An
                // open one shows the button, titled by lottery type, and lays the gallery below
                // that.
                holder.advertismentIndicator.setVisibility(View.VISIBLE);

                if (document.getLottery().isExpired()) {
                    holder.expiredLabel.setVisibility(View.VISIBLE);
                    ViewUtils.setLayoutBelow(holder.imageGallery, holder.expiredLabel);
                } else {
                    holder.lotteryButton.setVisibility(View.VISIBLE);
                    ViewUtils.setLayoutBelow(holder.imageGallery, holder.lotteryButton);

                    LotteryType type = document.getLottery().getType();
                    // Each of the four lottery types sets its own title on the button.
                    switch (type) {
                        case CLICK:
                            holder.lotteryButton.setTitle(R.string.feed_lottery_click);
                            break;

                        case MEDIA:
                            holder.lotteryButton.setTitle(R.string.feed_lottery_media);
                            break;

                        case QUESTION:
                            holder.lotteryButton.setTitle(R.string.feed_lottery_question);
                            break;

                        case TAG:
                            holder.lotteryButton.setTitle(R.string.feed_lottery_tag);
                            break;
                    }

                    // Uses the row position and post captured at bind time and passes them to the
                    // fragment's onLottery through the weak listener.
                    holder.lotteryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listenerReference.get().onLottery(document, position);
                        }
                    });
                }
            }

            //IMAGE SLIDER
            if (document.getImageCount() > 0) {
                // Gallery height comes from the list width, not measured: width - 10dp for one
                // image or width - 40dp for several, then minus 80dp. For example, with a 1080 px
                // list at density 3, one image gives 1080 - 30 - 240 = 810 px and several give
                // 1080 - 120 - 240 = 720 px.
                if (document.getImageCount() == 1) {

                    holder.imageGallery.getLayoutParams().height = list.getWidth() - (margin5 * 2);
                } else {
                    holder.imageGallery.getLayoutParams().height = list.getWidth() - (margin10 * 4);
                }
                holder.imageGallery.getLayoutParams().height -= margin80;
                holder.imageGallery.setVisibility(View.VISIBLE);
                // Two pages kept alive on each side of the current one; a new ImagePagerAdapter
                // per bind starts the gallery at the first image.
                holder.imageGallery.setOffscreenPageLimit(2);
                holder.imageGallery.setAdapter(new ImagePagerAdapter(document, holder.imageGallery));
                holder.imageGallery.setCurrentItem(0);
                // The negative margin makes neighbouring pages overlap the current page's side
                // padding by 35dp, so their edges show.
                holder.imageGallery.setPageMargin(-ViewUtils.dpInPx(35, getResources()));
                holder.imageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int arg0) {
                        // The page count comes from getImageCount and may exceed the images loaded
                        // so far. Only loaded images are tracked, by id.
                        if (arg0 < document.getImages().size()) {
                            Image image = document.getImages().get(arg0);
                            Tracking.shared().gaSendEvent(R.string.tracking_category_ux, R.string.tracking_action_swipe, R.string.tracking_label_gallery, image.getId());
                        }
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
            }

            //LIKES
            if (document.getLikeCount() > 0) {
                // Each user entry in the like map covers a character range of the formatted like
                // text and gets a link span that opens that user's profile.
                holder.likeIcon.setVisibility(View.VISIBLE);
                holder.likesLabel.setVisibility(View.VISIBLE);
                ViewUtils.activateClickableSpans(holder.likesLabel);

                SpannableStringBuilder sb = document.getFormattedLikeText(getResources());
                for (final Map.Entry<Range, User> entry : document.getLikeMap().entrySet()) {
                    LinkSpan span = new LinkSpan(getResources(), 0) {
                        @Override
                        public void onClick(View widget) {
                            showUserProfile(entry.getValue());
                        }
                    };

                    // Exclusive-exclusive spans do not grow when text is inserted at their edges.
                    sb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.likesLabel.setText(sb);
            }

            //COMMENTS
            if (document.getCommentCount() > 0) {
                holder.commentIcon.setVisibility(View.VISIBLE);
                holder.commentsLabel.setVisibility(View.VISIBLE);
                ViewUtils.activateClickableSpans(holder.commentsLabel);

                SpannableStringBuilder sb = document.getFormattedCommentText(getResources());
                for (final Map.Entry<Range, User> entry : document.getCommentMap().entrySet()) {
                    LinkSpan span = new LinkSpan(getResources(), 0) {
                        @Override
                        public void onClick(View widget) {
                            showUserProfile(entry.getValue());
                        }
                    };

                    sb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // After the user links, each comment range gets a span from the character after it
                // up to the next range's start minus 1, or to the text end. For example, with
                // length 60 and ranges [0,5] and [30,36], the spans cover 6–29 and 37–60. A tap
                // opens the details with feature 1.
                for (int i = 0; i < document.getCommentRangeList().size(); i++) {

                    final Range range = document.getCommentRangeList().get(i);
                    // A range ending at or after the text length gets no comment span.
                    if (range.getEnd() < sb.length()) {
                        //Need to know if we have two comments, that the last comment has the end of span the end of the comment string
                        LinkSpan commentSpan = new LinkSpan(getResources(), 2) {
                            @Override
                            public void onClick(View widget) {
                                DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(1);
                                getMainActivity().pushFragment(fragment);
                            }
                        };

                        //TODO Test für each span range
                        //This -1 and +1 isn't really clean, but it works.
                        int to;
                        // Only the first of exactly two ranges stops before the next one; with one
                        // range or more than two, each comment span runs to the end of the text.
                        if (i == 0 && document.getCommentRangeList().size() == 2) {
                            to = (document.getCommentRangeList().get(i + 1).getStart() - 1);
                        } else {
                            //keep in mind, that last span can't be longer than string
                            to = sb.length();
                        }

                        // An empty or reversed span is not set. The case is logged locally and to
                        // Crashlytics with the text, bounds and post id.
                        if (range.getEnd() + 1 < to) {
                            sb.setSpan(commentSpan, range.getEnd() + 1, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            String error = "End of Span is lower than start of Span:" + sb + " Start:" + (range.getEnd() + 1) + " End:" + to + "Document Id:" + document.getId();
                            Log.w(TAG, error);
                            Crashlytics.log(Log.WARN, TAG, error);
                        }
                    }
                }
                holder.commentsLabel.setText(sb);
            }

            //SHOW ALL COMMENTS
            if (document.getCommentCount() > 2) {
                // Shown only above 2 comments. It opens the full comment view with feature 1 and
                // shows the count text from the post.
                holder.showAllCommentsLabel.setVisibility(View.VISIBLE);
                holder.showAllCommentsLabel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(1);
                        getMainActivity().pushFragment(fragment);
                    }
                });
                holder.showAllCommentsLabel.setText(document.getCommentCountText(getResources()));
            }

            //LIKE status
            if (document.isLikedByLoggedInUser()) {
                // The default, not-liked icon is set in prepareForReuse, so only the liked state
                // needs setting here.
                holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.teaser_button_like_on));
            }

            //ONCLICK
            registerListener(holder, document, position);

            // Starts the next page once a row within the last 10 of the current window is bound.
            // Ad rows are counted in the position. With offset 0 and limit 20, row 10 triggers it
            // (10 > 9); after that offset is 20 and row 30 triggers the next. onLoadMore ignores
            // calls while a load runs.
            if (position > (offset + limit - 11)) {
                Log.v(TAG, "Position " + position + " reached -> Load more Data");
                onLoadMore();
            }
            return convertView;
        }

        /**
         * Puts every part a bind may change back to its default, so a recycled row shows nothing
         * from its previous post.
         */
        private void prepareForReuse(ViewHolder holder) {
            if (holder.handle != null) {
                // The previous post's pending details request is cancelled on a background task.
                new HttpUtils.AsyncCancelRequestTask().execute(holder.handle);
            }
            // The indicator's margin is reset to 0 and the avatar's to 10dp, undoing the
            // sponsored-post shifts.
            ViewUtils.setTopMargin(holder.advertismentIndicator, 0);
            ViewUtils.setTopMargin(holder.avatar, margin10);

            holder.advertismentIndicator.setVisibility(View.GONE);
            holder.titleLabel.setText(null);
            holder.authorLabel.setText(null);
            holder.timeLabel.setText(null);
            holder.locationLabel.setText(null);
            holder.likesLabel.setText(null);
            holder.commentsLabel.setText(null);
            holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.teaser_button_like));
            holder.showAllCommentsLabel.setText(null);
            holder.showAllCommentsLabel.setOnClickListener(null);
            holder.locationLabel.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
            ViewUtils.setTopMargin(holder.authorLabel, 0);
            ViewUtils.setTopMargin(holder.timeLabel, 0);
            holder.authorLabel.setGravity(Gravity.CENTER_VERTICAL);
            holder.timeLabel.setGravity(Gravity.CENTER_VERTICAL);
            holder.lotteryButton.setVisibility(View.GONE);
            holder.lotteryButton.setOnClickListener(null);
            holder.expiredLabel.setVisibility(View.GONE);
            holder.likeIcon.setVisibility(View.GONE);
            holder.likesLabel.setVisibility(View.GONE);
            holder.commentIcon.setVisibility(View.GONE);
            holder.commentsLabel.setVisibility(View.GONE);
            holder.showAllCommentsLabel.setVisibility(View.GONE);
            holder.commentButton.setOnClickListener(null);
            holder.likeButton.setOnClickListener(null);
            holder.shareButton.setOnClickListener(null);
            holder.imageGallery.setVisibility(View.GONE);
            holder.advertismentLabel.setVisibility(View.GONE);
        }

        /**
         * Opens a profile by caching the user under its id and passing the Bundle that CacheUtils
         * returns as the fragment's arguments.
         */
        private void showUserProfile(User user) {
            UserProfileFragment fragment = new UserProfileFragment();
            Bundle args = CacheUtils.addObjectToCache(user.getId(), user);

            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
        }

        /**
         * Binds the row's buttons to the post and position of this bind. Author, location, comment
         * and share go to the fragment through the weak listener; the like toggles in place.
         */
        private void registerListener(final ViewHolder holder, final Document document, final int position) {
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerReference.get().onAuthor(document, position);
                }
            });

            holder.authorLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerReference.get().onAuthor(document, position);
                }
            });

            holder.locationLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerReference.get().onLocation(document, position);
                }
            });

            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerReference.get().onCommentButton(document, position);
                }
            });

            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the like on the post, sets the icon from the new state at once, then
                    // rebinds all rows so like counts and text follow.
                    document.switchLikeStatus();
                    Drawable drawable = document.isLikedByLoggedInUser() ? (getResources().getDrawable(R.drawable.teaser_button_like_on)) : (getResources()
                            .getDrawable(R.drawable.teaser_button_like));
                    holder.likeButton.setImageDrawable(drawable);
                    arrayAdapter.notifyDataSetChanged();
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerReference.get().onShareButton(document, position);
                }
            });
        }


        /**
         * Pages one post's images. It loads the large image for each page it can fill and asks the
         * post for more images when a page near the end is created.
         */
        private class ImagePagerAdapter extends PagerAdapter {

            private WeakReference<Document> documentReference;
            private WeakReference<ViewPager> pager;

            public ImagePagerAdapter(Document document, ViewPager pager) {
                documentReference = new WeakReference<>(document);
                this.pager = new WeakReference<>(pager);
            }

            @Override
            public int getCount() {
                // Reports the post's total image count, which can be larger than the images loaded
                // so far.
                return documentReference.get().getImageCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            /**
             * Builds one page: padding of 5dp for a single image or 20dp for several, the large
             * image if it is loaded yet, and a tap that opens the full gallery.
             */
            @Override
            public Object instantiateItem(View collection, int position) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.image_gallery_cell, null);

                ViewUtils.setLeftAndRightPadding(view, ViewUtils.dpInPx((documentReference.get().getImageCount() == 1 ? 5 : 20), getResources()));

                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                // A page past the loaded images gets no image here. It keeps its tag, so the
                // load-more callback can fill it later.
                if (position < documentReference.get().getImages().size()) {
                    final Image image = documentReference.get().getImages().get(position);
                    ImageLoader.getInstance().displayImage(image.getLarge(), imageView);
                }
                // The tag is how the load-more callback finds the image view for a given index.
                imageView.setTag("image-" + position);

                view.setClickable(true);
                view.setOnClickListener(onImage(documentReference.get(), position));

                ((ViewPager) collection).addView(view);

                /***** Load more Images if we are near end of images *****/
                if (position > (documentReference.get().getImages().size() - 3)) {
                    // Triggered when the page is one of the last two loaded images. For example,
                    // with 10 loaded, pages 8 and 9 trigger it (8 > 7). The count before loading
                    // marks where the new images start.
                    final int oldImageCount = documentReference.get().getImages().size();
                    documentReference.get().loadMoreImagesWithHandler(new Maker() {

                        @Override
                        public void make() {
                            // Fills every new index from the old count upward whose page already
                            // exists in the pager; pages created later load their own image in
                            // instantiateItem.
                            int newImageCount = documentReference.get().getImages().size();
                            //Display newImages
                            for (int i = 0; i < (newImageCount - oldImageCount); i++) {

                                String tag = "image-" + (oldImageCount + i);
                                // The search goes through the weakly held pager, found by the tag
                                // given in instantiateItem.
                                ImageView imageView = (ImageView) pager.get().findViewWithTag(tag);
                                if (imageView != null) {
                                    String url = documentReference.get().getImages().get((oldImageCount + i)).getLarge();
                                    ImageLoader.getInstance().displayImage(url, imageView);
                                }
                                //TODO Somehow DOWNLOADING all displayed Images and didn't know, why!
                            }
                        }
                    }, false);
                }

                return view;
            }

            /**
             * Removes the page view that instantiateItem added to the pager.
             */
            @Override
            public void destroyItem(View collection, int position, Object view) {
                View myView = (View) view;
                ImageView imageView = (ImageView) myView.findViewById(R.id.image);
                if (imageView != null)
                    if (imageView.getDrawable() != null) {
                        ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    }

                ((ViewPager) collection).removeView((View) view);

            }

            /**
             * Opens the full-screen gallery, passing the post and the tapped page index as the
             * "document" and "POSITION" extras.
             */
            private View.OnClickListener onImage(final Document document, final int position) {
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                        intent.putExtra("document", document);
                        intent.putExtra("POSITION", position);//Position of Image Pager
                        getActivity().startActivity(intent);
                    }
                };
                return listener;
            }
        }
    }

    /**
     * When a post row goes to the scrap heap, the pages of its gallery are removed. Untagged ad
     * layouts are skipped.
     */
    static class RecycleHolder implements AbsListView.RecyclerListener {

        @Override
        public void onMovedToScrapHeap(View view) {
            if (view.getTag() != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Clears the old post's image pages before the row is reused; getView then sets a
                // new pager adapter.
                holder.imageGallery.removeAllViews();
            }
        }
    }

    /**
     * Caches the views of one feed_cell, found once when the row is inflated and stored as the
     * row's tag.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView titleLabel;
        private TextView locationLabel;
        private View advertismentIndicator;
        private TextView authorLabel;
        private TextView advertismentLabel;
        private TextView timeLabel;
        private ImageView locationIcon;
        private ViewPager imageGallery;
        private ActionButton lotteryButton;
        private TextView expiredLabel;
        private TextView likesLabel;
        private TextView commentsLabel;
        private TextView showAllCommentsLabel;
        private ImageButton likeButton;
        private ImageButton commentButton;
        private ImageButton shareButton;
        private ImageView likeIcon;
        private ImageView commentIcon;
        /**
         * The row's pending details request, kept so prepareForReuse can cancel it when the row is
         * bound to another post.
         */
        private RequestHandle handle;

        public ViewHolder(View v) {
            advertismentIndicator = v.findViewById(R.id.feed_cell_advertisment_indicator);

            avatar = (ImageView) v.findViewById(R.id.feed_cell_avatar);
            authorLabel = (TextView) v.findViewById(R.id.feed_cell_author);
            timeLabel = (TextView) v.findViewById(R.id.feed_cell_time);
            titleLabel = (TextView) v.findViewById(R.id.feed_cell_title);
            locationIcon = (ImageView) v.findViewById(R.id.feed_cell_location_icon);
            locationLabel = (TextView) v.findViewById(R.id.feed_cell_location);
            imageGallery = (ViewPager) v.findViewById(R.id.feed_cell_imagegallery);
            expiredLabel = (TextView) v.findViewById(R.id.feed_cell_lottery_expired);
            lotteryButton = (ActionButton) v.findViewById(R.id.feed_cell_lottery_button);
            likeIcon = (ImageView) v.findViewById(R.id.feed_cell_like_icon);
            likesLabel = (TextView) v.findViewById(R.id.feed_cell_likes);
            showAllCommentsLabel = (TextView) v.findViewById(R.id.feed_cell_show_all_comments);
            commentIcon = (ImageView) v.findViewById(R.id.feed_cell_comment_icon);
            commentsLabel = (TextView) v.findViewById(R.id.feed_cell_comments);
            likeButton = (ImageButton) v.findViewById(R.id.feed_cell_like_button);
            commentButton = (ImageButton) v.findViewById(R.id.feed_cell_comment_button);
            shareButton = (ImageButton) v.findViewById(R.id.feed_cell_share_button);
            advertismentLabel = (TextView) v.findViewById(R.id.advertisment);
        }
    }

}
