/*
 * Hosts the app's main screen. A sliding menu has a left menu panel and a right notification
 * panel, around a content frame under a navigation bar; feed, profile and details fragments are
 * stacked on the fragment back stack in that frame. Broadcast receivers and activity results only
 * record a pending ResultType, plus an intent when needed, and onPostResume acts on it once the
 * activity is resumed and then clears it. pushFragment, popFragment and setNewRootFragment keep
 * the back stack, the bar title and the menu/back button in step, and pushFragment also tries an
 * interstitial ad on every fifth push. While started, the activity keeps a location client
 * connected and polls the unread notification count once a minute for the badge.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.digitalsunray.advantage.EventHandler;
import com.digitalsunray.advantage.util.ENUM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.common.base.Strings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.components.NavigationBar;
import de.belmevan.pulsschlag.gui.fragments.MenuFragment;
import de.belmevan.pulsschlag.gui.fragments.NotificationFragment;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.MySiteFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ServiceUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

/**
 * The activity is its own connection callback, connection-failure listener and location listener,
 * so it can be passed as any of these to the location client.
 */
public class MainActivity extends SlidingFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Boolean intent extra; when true and Advantage ads are enabled, onCreate loads and tries to
     * show the preload ad.
     */
    public final static String BUNDLE_PRELOAD = "preload";


    /**
     * Counts pushes since the last interstitial attempt. pushFragment resets it to 0 once it
     * passes 4, so an ad is tried on pushes 5, 10, 15 and so on.
     */
    private int countForDisplayingInterstitial = 0;

    /**
     * Set by the receivers and by onActivityResult. onPostResume acts only while this is true,
     * then resets it together with resultType and resultIntent.
     */
    private boolean comebackWithResultType = false;

    /**
     * Chooses what onPostResume does with the pending result; NONE means nothing is pending.
     */
    private ResultType resultType = ResultType.NONE;

    /**
     * Carries the extras needed for PROFILE, NOTIFICATION and DOCUMENT results; the other result
     * types leave it untouched.
     */
    private Intent resultIntent = null;

    /**
     * Root content view. It holds the navigation bar and the content frame, and at times the menu
     * overlay and the ad views.
     */
    private RelativeLayout containerLayout;

    // Menu routines
    private boolean mIsSettingNewRootFragment = false;
    private boolean mIsPushingFragment = false;
    /**
     * Filled and configured once in onCreate; the null check skips the setup when it is already
     * set.
     */
    private SlidingMenu sm;

    private MenuFragment menuFragment;
    private NotificationFragment notificationFragment;

    /**
     * Translucent white view that is faded in over the content while a side panel is open. It is
     * removed from the layout after it fades out on close.
     */
    private View overlayView;
    /**
     * The platform's short animation time, used for both overlay fades.
     */
    private int shortAnimationDuration;

    /**
     * Receivers registered in onCreate and unregistered in onDestroy. Apart from the badge
     * receiver, their handlers only record a pending result for onPostResume.
     */
    private BroadcastReceiver displayDocumentReceiver;
    private BroadcastReceiver displayLocationFeedReceiver;
    private BroadcastReceiver displayUserProfileReceiver;
    private BroadcastReceiver badgeUpdateReceiver;
    private BroadcastReceiver handlingNotificationsReceiver;

    /**
     * Request code for an activity whose RESULT_OK makes onPostResume replace the whole stack with
     * a new MySiteFeedFragment.
     */
    public final static int REQUEST_CODE_CONTENT = 1003;

    /**
     * Replaced by a new instance in every onStart and stopped in onStop.
     */
    private MyHandler updateBadgeHandler;
    /**
     * True until the first call to firstStart() on this instance.
     */
    private boolean firstStart = true;
    // provides the user's current location
    private LocationClient locationClient;


    /**
     * Ad views created lazily when needed; onPause closes them and drops the references, so the
     * next use builds new ones.
     */
    private AdvantageUtils.AdvancedAdvantage advantagePreloadAd;
    private AdvantageUtils.AdvancedAdvantage advantageInterstitial;

    private NavigationBar navigationBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view behind the content holds the left menu frame; the right panel gets its own
        // layout below.
        setBehindContentView(R.layout.slidingmenu_menu_frame);

        // On a fresh start the panel fragments are created here. After recreation the fragment
        // manager has already restored them, so they are looked up by container id instead of
        // being added a second time.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            menuFragment = new MenuFragment();
            notificationFragment = new NotificationFragment();
            t.replace(R.id.slidingmenu_menu_frame, menuFragment);
            t.replace(R.id.slidingmenu_notification_frame, notificationFragment);
            t.commit();
        } else {
            menuFragment = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_menu_frame);
            notificationFragment = (NotificationFragment) this.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_notification_frame);
        }
        // This listener finishes the activity when the back stack becomes empty, except while a
        // new root fragment is being set.
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());

        // configure the SlidingMenu
        if (sm == null) {
            // LEFT_RIGHT enables the left menu and a secondary right panel. TOUCHMODE_NONE above
            // means a swipe over the content opens no panel, so the panels open through the bar
            // buttons. The behind offset leaves a strip of content as wide as the bar height
            // visible.
            sm = getSlidingMenu();
            sm.setMode(SlidingMenu.LEFT_RIGHT);
            sm.setFadeEnabled(false);
            sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            sm.setSecondaryMenu(R.layout.slidingmenu_notification_frame);
            sm.setBehindOffset(ViewUtils.barHeightInPx(getResources()));
            sm.setOnCloseListener(getSmClosedListener());
            // Both panels share one close listener. The open listener is told which panel opened,
            // so it can notify the matching fragment.
            sm.setOnOpenListener(getSmOpenedListener(false));
            sm.setSecondaryOnOpenListner(getSmOpenedListener(true));
        }

        // The overlay starts fully transparent and detached; the open listener attaches it and
        // fades it in.
        if (overlayView == null) {
            overlayView = new View(this);
            overlayView.setBackgroundColor(getResources().getColor(R.color.transparent_white));
            RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            overlayView.setLayoutParams(overlayLp);
            overlayView.setAlpha(0);
        }

        if (containerLayout == null) {
            containerLayout = new RelativeLayout(this);
            containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        // Each bar button hides the soft keyboard before opening a panel or popping a fragment, so
        // the keyboard does not stay over the new view.
        if (navigationBar == null) {
            navigationBar = new NavigationBar(this);
            NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {
                @Override
                public void onMenuButton(NavigationBar navigationBar) {
                    KeyboardUtils.hideKeyboard(MainActivity.this);
                    getSlidingMenu().showMenu();
                }

                @Override
                public void onBackButton(NavigationBar navigationBar) {
                    KeyboardUtils.hideKeyboard(MainActivity.this);
                    popFragment();
                }

                @Override
                public void onNotificationButton(NavigationBar navigationBar) {
                    KeyboardUtils.hideKeyboard(MainActivity.this);
                    getSlidingMenu().showSecondaryMenu();
                }
            };

            navigationBar.setNavigationBarListener(navigationBarListener);

            // The cast requires the bar to already carry RelativeLayout params; the bar is then
            // pinned to the top of the container.
            RelativeLayout.LayoutParams navBarLp = (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
            navBarLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerLayout.addView(navigationBar);


            RelativeLayout contentFrame = (RelativeLayout) getLayoutInflater().inflate(R.layout.slidingmenu_content_frame, null);
            RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The content frame sits below the bar, so fragments in slidingmenu_content_frame
            // never lie under it.
            contentLp.addRule(RelativeLayout.BELOW, navigationBar.getId());
            contentLp.addRule(RelativeLayout.ALIGN_BOTTOM, containerLayout.getId());
            contentFrame.setLayoutParams(contentLp);
            containerLayout.addView(contentFrame);
        }

        setContentView(containerLayout);

        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // first create an instance of the LocationClient
        if (locationClient == null) {
            // The client is only created here; it connects in onStart and disconnects in onStop.
            locationClient = new LocationClient(this, this, this);
        }


        if (displayDocumentReceiver == null) {
            // The handler only records the document intent. The details are loaded in
            // onPostResume, so a broadcast that arrives while the activity is in the background is
            // acted on when it returns.
            displayDocumentReceiver = BroadcastUtils.registerForDisplayingDocument(this.getApplicationContext(), new BroadcastUtils.DisplayDocumentHandler() {
                @Override
                public void run(final Intent intent) {
                    MainActivity.this.comebackWithResultType = true;
                    MainActivity.this.resultType = ResultType.DOCUMENT;
                    MainActivity.this.resultIntent = intent;
                }
            });
        }

        if (displayLocationFeedReceiver == null) {
            displayLocationFeedReceiver = BroadcastUtils.registerForDisplayingLocationFeed(this, new BroadcastUtils.DisplayLocationFeedHandler() {
                @Override
                public void run() {
                    MainActivity.this.comebackWithResultType = true;
                    MainActivity.this.resultType = ResultType.LOCATION_FEED;
                }
            });
        }

        if (displayUserProfileReceiver == null) {
            displayUserProfileReceiver = BroadcastUtils.registerForDisplayingUserProfile(this, new BroadcastUtils.DisplayUserProfileHandler() {
                @Override
                public void run(Intent intent) {
                    MainActivity.this.comebackWithResultType = true;
                    MainActivity.this.resultType = ResultType.PROFILE;
                    MainActivity.this.resultIntent = intent;
                }
            });
        }

        if(badgeUpdateReceiver == null){
        badgeUpdateReceiver = BroadcastUtils.registerForBadgeUpdate(this, new BroadcastUtils.UpdateBadgeHandler() {
            @Override
            public void run(Intent intent) {

                Log.v(TAG, "Handle Badge Update");
                // The count comes from the "badge" extra and is 0 when that extra is missing.
                int unreadNotificationCount = intent.getIntExtra("badge", 0);
                navigationBar.showBadge(unreadNotificationCount);
            }
        });
        }

        if(handlingNotificationsReceiver == null){
        // The logged target keys are only for the log. The stored intent's extras are passed to
        // handleNotification in onPostResume, which reads its own keys.
        handlingNotificationsReceiver = BroadcastUtils.registerForHandlingNotifications(this, new BroadcastUtils.HandleNotificationHandler() {
            @Override
            public void run(final Intent intent) {
                Log.v(TAG, "Handle Notification");
                Bundle extras = intent.getExtras();

                String targetType = extras.getString("target_type");
                String targetId = extras.getString("target_id");
                Log.v(TAG, "Handle Notification with TargetType: " + targetType + " and TargetId: " + targetId);
                MainActivity.this.comebackWithResultType = true;
                MainActivity.this.resultType = ResultType.NOTIFICATION;
                MainActivity.this.resultIntent = intent;
                Log.v(TAG, "Try to comeback with ResultType: " + MainActivity.this.comebackWithResultType);
            }
        });
        }

        // On a fresh start a user who follows nothing gets the location feed, with menu item 2
        // selected; everyone else gets the my-site feed. After recreation the stack already
        // exists, so only the bar button, the hiding of covered fragments and the title are
        // restored.
        if (savedInstanceState == null) {
            if (Preferences.me().getFollows() == 0) {
                menuFragment.setSelected(2);
                this.setNewRootFragment(new LocationFeedFragment());
            } else {
                this.setNewRootFragment(new MySiteFeedFragment());
            }
        } else {
            checkBackStackCount();
            updateVisibilityOfFragments();
            updateNavigationTitle(getActiveFragment());
        }

        if (this.getIntent() != null) {
            // The activity was launched from a notification. The badge comes from "bundle_badge",
            // and the target is opened at once rather than through onPostResume.
            if (this.getIntent().getBooleanExtra("is_notification", false)) {
                int unreadNotificationCount = this.getIntent().getIntExtra("bundle_badge", 0);
                navigationBar.showBadge(unreadNotificationCount);
                handleNotification(this.getIntent().getExtras());
            }
        }

        if (Definitions.advertisment().isUsingAdvantage()) {
            if (this.getIntent() != null) {
                if (this.getIntent().getBooleanExtra(MainActivity.BUNDLE_PRELOAD, false)) {
                    if (advantagePreloadAd == null) {
                        advantagePreloadAd = AdvantageUtils.getPreloadAd(this);
                    }
                    // A null parent means the ad view is not yet in the container; adding it again
                    // would fail.
                    if (advantagePreloadAd.getParent() == null) {
                        containerLayout.addView(advantagePreloadAd);
                    }

                    AdvantageUtils.resetAd(advantagePreloadAd);

                    // The handler is attached only once per ad instance. A loaded ad is displayed;
                    // any other loading status, or an error, closes it.
                    if (advantagePreloadAd.getEventHandler() == null) {
                        advantagePreloadAd.setEventHandler(new EventHandler() {
                            @Override
                            public void adResized() {
                            }

                            @Override
                            public void adNotify(Object object) {
                            }

                            @Override
                            public void adLoaded(ENUM.LOADING_STATUS loading_status) {
                                if (ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR == loading_status) {
                                    AdvantageUtils.displayInterstitial(advantagePreloadAd);
                                } else {
                                    AdvantageUtils.tryToCloseAndHideInterstitial(advantagePreloadAd);
                                }
                            }

                            @Override
                            public void adExpanded() {
                            }

                            @Override
                            public void adError(String s) {
                                advantagePreloadAd.closeCurrentAd();
                            }

                            @Override
                            public void adClosed() {
                            }
                        });
                    }
                    // Starts the load; display then depends on the adLoaded callback above.
                    AdvantageUtils.tryToShowInterstitial(advantagePreloadAd);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }


    @Override
    public void onPause() {
        // Both ad views are closed and their references dropped, so a paused activity keeps no ad
        // running and the next use starts clean.
        super.onPause();
        Log.i(TAG, "MainActivity onPause called");
        if (advantagePreloadAd != null) {
            AdvantageUtils.tryToCloseAndHideInterstitial(advantagePreloadAd);
            advantagePreloadAd = null;
        }

        if (advantageInterstitial != null) {
            AdvantageUtils.tryToCloseAndHideInterstitial(advantageInterstitial);
            advantageInterstitial = null;
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "MainActivity onResume called");

    }


    @Override
    public void onStart() {
        super.onStart();
        // Connecting triggers onConnected, which requests location updates. Badge polling runs
        // only between onStart and onStop.
        if (!locationClient.isConnected()) {
            locationClient.connect();
        }
        startUpdatingBadge();
    }

    @Override
    public void onStop() {
        // Reverses onStart: disconnects the location client and stops the badge poll before the
        // superclass stops.
        if (locationClient.isConnected()) {
            locationClient.disconnect();
        }
        stopUpdatingBadge();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        BroadcastUtils.unregisterReceiver(this, displayDocumentReceiver);
        BroadcastUtils.unregisterReceiver(this, displayLocationFeedReceiver);
        BroadcastUtils.unregisterReceiver(this, displayUserProfileReceiver);
        BroadcastUtils.unregisterReceiver(this, badgeUpdateReceiver);
        BroadcastUtils.unregisterReceiver(this, handlingNotificationsReceiver);

        // removeLocationUpdates acts only while the client is connected.
        removeLocationUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Decide what to do based on the original request code
        super.onActivityResult(requestCode, resultCode, data);
        // Only two request codes are handled, and each only on RESULT_OK; any other code or result
        // is ignored. A services result reconnects the location client if it is not connected.
        switch (requestCode) {
            case REQUEST_CODE_CONTENT: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        this.comebackWithResultType = true;
                        this.resultType = ResultType.CONTENT;
                        break;
                    }
                }
                break;
            }

            case ServiceUtils.REQUEST_CODE_SERVICES: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        if (!locationClient.isConnected()) {
                            locationClient.connect();
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The service check runs on every resume, before any pending result is handled.
        ServiceUtils.shared(this.getApplicationContext()).checkForService(this);
        Log.v(TAG, "PostResumed: ->" + this.comebackWithResultType);
        if (this.comebackWithResultType) {
            switch (this.resultType) {
                case PROFILE: {
                    // An open panel is closed with animation first, so the new profile is visible.
                    // The profile fragment gets the broadcast intent's extras as its arguments.
                    if (this.getSlidingMenu().isMenuShowing() || this.getSlidingMenu().isSecondaryMenuShowing()) {
                        this.getSlidingMenu().showContent(true);
                    }
                    UserProfileFragment fragment = new UserProfileFragment();
                    fragment.setArguments(resultIntent.getExtras());
                    this.pushFragment(fragment);
                    break;
                }
                case CONTENT: {
                    // Passing true forces a new MySiteFeedFragment even when one is already the
                    // active fragment.
                    this.setNewRootFragment(new MySiteFeedFragment(), true);
                    break;
                }
                case NOTIFICATION: {
                    this.handleNotification(resultIntent.getExtras());
                    break;
                }
                case DOCUMENT: {
                    handleDocumentLoad(resultIntent);
                    break;
                }
                case LOCATION_FEED: {
                    // Without the override, an active LocationFeedFragment is only resumed and not
                    // replaced.
                    this.setNewRootFragment(new LocationFeedFragment());
                    break;
                }
            }
            // Clearing the pending state keeps the same result from being handled again on the
            // next resume.
            resultType = ResultType.NONE;
            resultIntent = null;
            comebackWithResultType = false;
        }
    }

    /**
     * Reads the Serializable "document" extra and shows a progress dialog while the details load.
     * If the like count is between 1 and 4, those likes are fetched from offset 0 before the
     * details are pushed. For example, 3 likes means likes 0 to 3 are fetched; 0 or 7 likes skip
     * that request. Every branch hides the dialog, and each failure shows an error toast.
     */
    private void handleDocumentLoad(Intent intent) {
        final Document document = (Document) intent.getSerializableExtra("document");
        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(this);
        HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void serializable) {
                if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                    HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                        @Override
                        public void onSuccess(List<User> likes) {
                            ProgressUtils.hideDialog(dialog);
                            document.addAndInitializeLikes(likes, getResources());
                            MainActivity.this.pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            ProgressUtils.hideDialog(dialog);
                            Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    ProgressUtils.hideDialog(dialog);
                    MainActivity.this.pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ProgressUtils.hideDialog(dialog);
                Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Returns this so a caller can chain calls, as in pushFragment(...).closeSlidingPanels().
     */
    public MainActivity pushFragment(PulsschlagFragment fragment) {
        KeyboardUtils.hideKeyboard(this);
        mIsPushingFragment = true;

        // Example: after four pushes the counter is 4. The fifth push makes it 5, which passes the
        // check, so it is reset to 0 and an interstitial is tried.
        countForDisplayingInterstitial++;

        if (Definitions.advertisment().isUsingAdvantage() && countForDisplayingInterstitial > 4) {
            Log.i(TAG, "Try to show Interstitial");
            countForDisplayingInterstitial = 0;
            if (advantageInterstitial == null) {
                advantageInterstitial = AdvantageUtils.getInterstitial(this);
            }
            if (advantageInterstitial.getParent() == null) {
                containerLayout.addView(advantageInterstitial);
            }

            AdvantageUtils.resetAd(advantageInterstitial);

            if (advantageInterstitial.getEventHandler() == null) {
                advantageInterstitial.setEventHandler(new EventHandler() {
                    @Override
                    public void adResized() {
                    }

                    @Override
                    public void adNotify(Object object) {
                    }

                    @Override
                    public void adLoaded(ENUM.LOADING_STATUS loading_status) {
                        if (ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR == loading_status) {
                            AdvantageUtils.displayInterstitial(advantageInterstitial);
                        } else {
                            AdvantageUtils.tryToCloseAndHideInterstitial(advantageInterstitial);
                        }
                    }

                    @Override
                    public void adExpanded() {
                    }

                    @Override
                    public void adError(String s) {
                        advantageInterstitial.closeCurrentAd();
                    }

                    @Override
                    public void adClosed() {
                    }
                });
            }
            AdvantageUtils.tryToShowInterstitial(advantageInterstitial);
        }

        // The transaction is saved on the back stack under the fragment's tag. getActiveFragment
        // and getPreviousFragment later use that entry name to find the fragment by tag.
        // executePendingTransactions commits it at once, so the title and the bar button are
        // updated against the new stack.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.slidingmenu_content_frame, fragment, fragment.getFragmentTag());
        ft.addToBackStack(fragment.getFragmentTag());
        ft.commit();
        fm.executePendingTransactions();

        updateNavigationTitle(fragment);
        checkBackStackCount();
        mIsPushingFragment = false;

        return this;
    }


    /**
     * The previous fragment is taken before popping, because it is the one shown afterwards and
     * its title is set. With a single entry it is null, so the title is kept. The pop then empties
     * the stack, which makes the back stack listener finish the activity.
     */
    public MainActivity popFragment() {
        KeyboardUtils.hideKeyboard(this);
        PulsschlagFragment previousFragment = this.getPreviousFragment();
        FragmentManager fm = this.getSupportFragmentManager();
        fm.popBackStackImmediate();

        updateNavigationTitle(previousFragment);
        checkBackStackCount();
        return this;
    }


    /**
     * Same as the two-argument form with override false, which keeps an active fragment of the
     * same class.
     */
    public MainActivity setNewRootFragment(PulsschlagFragment fragment) {
        return setNewRootFragment(fragment, false);
    }

    /**
     * If the active fragment has the same class and override is false, only its onResume is called
     * and the passed fragment is discarded. Otherwise the whole stack is popped and the new
     * fragment becomes its only entry. Example: [MySite, Details, Profile] plus LocationFeed ends
     * as [LocationFeed], with a count of 1, so the menu button is shown.
     */
    public MainActivity setNewRootFragment(PulsschlagFragment fragment, boolean override) {
        // The flag is set before the pop so the back stack listener does not finish the activity
        // while the stack is briefly empty.
        mIsSettingNewRootFragment = true;
        Log.v(TAG, "Class of Fragment:" + fragment.getClass().getSimpleName());
        PulsschlagFragment activeFragment = this.getActiveFragment();

        if (activeFragment != null && activeFragment.getClass() == fragment.getClass() && !override) {

            activeFragment.onResume();
            mIsSettingNewRootFragment = false;
        } else {
            FragmentManager fm = this.getSupportFragmentManager();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.slidingmenu_content_frame, fragment, fragment.getFragmentTag());
            ft.addToBackStack(fragment.getFragmentTag());
            ft.commit();
            fm.executePendingTransactions();

            updateNavigationTitle(fragment);
            checkBackStackCount();
            mIsSettingNewRootFragment = false;
        }
        return this;
    }


    /**
     * Hides every fragment on the back stack except the top one; used after recreation. Example:
     * with 3 entries, entries 0 and 1 are hidden and entry 2 stays visible.
     */
    private MainActivity updateVisibilityOfFragments() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int backStackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            String fragmentTag = fm.getBackStackEntryAt(i).getName();
            PulsschlagFragment fragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);

            if (i != backStackCount - 1) {
                ft.hide(fragment);
            }
        }
        ft.commit();
        return this;
    }

    /**
     * A non-empty formatted title wins over the plain navigation title. A null fragment leaves the
     * current title unchanged.
     */
    private MainActivity updateNavigationTitle(PulsschlagFragment fragment) {
        if (fragment != null) {
            if (!Strings.isNullOrEmpty(fragment.getFormattedNavigationTitle())) {
                navigationBar.setFormattedBarTitle(fragment.getFormattedNavigationTitle());
            } else {
                navigationBar.setBarTitle(fragment.getNavigationTitle());
            }
        }
        return this;
    }

    public NavigationBar getNavigationBar() {
        return this.navigationBar;
    }


    /**
     * Shows the content with the library's default animation, closing whichever panel is open.
     */
    public MainActivity closeSlidingPanels() {
        this.getSlidingMenu().showContent();
        return this;
    }

    /**
     * More than one entry shows the back button; 0 or 1 entries show the menu button, because
     * popping the last entry would finish the activity.
     */
    private void checkBackStackCount() {
        int backStackCount = this.getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 1) {
            navigationBar.showBackButton();
        } else {
            navigationBar.showMenuButton();
        }
    }

    /**
     * The top back stack entry's name is used as the tag of the active fragment. Returns null when
     * the stack is empty.
     */
    private PulsschlagFragment getActiveFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        PulsschlagFragment fragment;
        if (backStackCount == 0) {
            fragment = null;
        } else {
            String fragmentTag = fm.getBackStackEntryAt(backStackCount - 1).getName();
            fragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);
        }
        return fragment;
    }

    /**
     * Returns the fragment under the top one, or null with fewer than two entries.
     */
    private PulsschlagFragment getPreviousFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        PulsschlagFragment fragment;
        if (backStackCount < 2) {
            fragment = null;
        } else {
            String fragmentTag = fm.getBackStackEntryAt(backStackCount - 2).getName();
            fragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);
        }
        return fragment;
    }


    private SlidingMenu.OnCloseListener getSmClosedListener() {
        SlidingMenu.OnCloseListener listener = new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {

                // The notification fragment is told about every close, whichever panel closed. The
                // active fragment's onResume is called directly so it can refresh after the panel.
                notificationFragment.onClose();
                Fragment fragment = getActiveFragment();
                if (fragment != null) {
                    fragment.onResume();
                }

                // The overlay is removed only when the fade ends. A new open cancels this
                // animation first.
                overlayView.animate().alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                containerLayout.removeView(overlayView);
                            }
                        });
            }
        };

        return listener;
    }

    private SlidingMenu.OnOpenListener getSmOpenedListener(final boolean isSecondary) {
        SlidingMenu.OnOpenListener listener = new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // A fade-out still running from the last close ends first, so its removeView runs
                // before the overlay is added again.
                overlayView.animate().cancel();
                containerLayout.removeView(overlayView);
                containerLayout.addView(overlayView);
                overlayView.setAlpha(0f);
                // The listener is cleared, so a close listener from an earlier fade cannot remove
                // the overlay that was just added.
                overlayView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration)
                        .setListener(null);
                if (isSecondary) {
                    notificationFragment.onDisplay();
                } else {
                    menuFragment.onDisplay();
                }
            }
        };
        return listener;
    }

    /**
     * GPS update routines
     */

    public boolean isLocationAvailable() {
        // Reports only whether the client is connected, not whether a fix exists.
        return locationClient.isConnected();
    }

    public Location getLastLocation() {
        // Returns null while disconnected; when connected, the value comes straight from the
        // client.
        return locationClient.isConnected() ? locationClient.getLastLocation() : null;
    }

    /**
     * Requests high-accuracy updates for the given listener only while the client is connected,
     * and returns whether the request was made. Updates stop after
     * Defaults.MAXIMUM_LOCATION_UPDATE_DURATION or when removeLocationUpdates is called.
     */
    public boolean requestLocationUpdate(LocationListener locationListener) {
        boolean indicator = false;
        if (locationClient.isConnected()) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(5);
            locationRequest.setFastestInterval(1);
            locationRequest.setExpirationDuration(Defaults.MAXIMUM_LOCATION_UPDATE_DURATION);
            locationClient.requestLocationUpdates(locationRequest, locationListener);
            indicator = true;
        }
        return indicator;
    }

    public MainActivity removeLocationUpdates(LocationListener locationListener) {
        if (locationClient.isConnected()) {
            locationClient.removeLocationUpdates(locationListener);
        }
        return this;
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // On each connection the activity requests updates for itself. onLocationChanged removes
        // them at the first fix, so each connection yields a single update.
        if (locationClient.isConnected()) {
            requestLocationUpdate(this);
        }

    }

    @Override
    public void onDisconnected() {
    }


    /**
     * Reads the target type and id from the "bundle_"-prefixed keys; Bundle.getLong gives 0 when
     * the id is missing. A document is loaded like in handleDocumentLoad, and a user is loaded and
     * shown as a profile. An image is loaded, wrapped in a document with id Long.MAX_VALUE and
     * opened in ImageGalleryActivity at position 0. Any other type only hides the dialog.
     */
    private void handleNotification(Bundle extras) {
        String targetType = extras.getString("bundle_target_type");
        final Long targetId = extras.getLong("bundle_target_id");

        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(this);
        Log.v(TAG, "TargetType: " + targetType + " TargetId: " + targetId);
        if ("document".equals(targetType)) {
            final Document document = Document.Builder().setId(targetId);
            HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {

                @Override
                public void onSuccess(Void serializable) {
                    if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                        HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                            @Override
                            public void onSuccess(List<User> likes) {
                                ProgressUtils.hideDialog(dialog);
                                document.addAndInitializeLikes(likes, getResources());
                                MainActivity.this.pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                ProgressUtils.hideDialog(dialog);
                                Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        ProgressUtils.hideDialog(dialog);
                        MainActivity.this.pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    ProgressUtils.hideDialog(dialog);
                    Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                }
            });
        } else if ("user".equals(targetType)) {
            final User user = User.Builder().setId(targetId);
            HttpClient.shared().getDetailsForUser(user, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void objects) {
                    ProgressUtils.hideDialog(dialog);
                    UserProfileFragment fragment = UserProfileFragment.Builder().setUser(user);
                    MainActivity.this.pushFragment(fragment).closeSlidingPanels();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ProgressUtils.hideDialog(dialog);
                    Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                }
            });
        } else if ("image".equals(targetType)) {
            final Image image = Image.Builder().setId(targetId);
            HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {
                    ProgressUtils.hideDialog(dialog);
                    Document document = Document.Builder()
                            .addImage(image)
                            .setId(Long.MAX_VALUE);
                    Intent intent = new Intent(MainActivity.this, ImageGalleryActivity.class);
                    intent.putExtra("document", document);
                    intent.putExtra("POSITION", 0);
                    MainActivity.this.startActivity(intent);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ProgressUtils.hideDialog(dialog);
                    Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            ProgressUtils.hideDialog(dialog);
        }
    }


    /**
     * Every back stack change hides the keyboard. An empty stack outside setNewRootFragment
     * cancels the activity result and finishes the activity, for example after the last fragment
     * is popped.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                KeyboardUtils.hideKeyboard(MainActivity.this);
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();
                    if (backStackEntryCount == 0 && !mIsSettingNewRootFragment) {
                        MainActivity.this.setResult(Activity.RESULT_CANCELED);
                        MainActivity.this.finish();
                    }
                    checkBackStackCount();
                }
            }
        };
        return result;
    }

    /**
     * Fetches the unread count once and broadcasts it; the badge receiver in onCreate shows it.
     * Failures are ignored.
     */
    private void updateBadge() {
        HttpClient.shared().getUnreadNotificationCount(new ResponseHandler<Integer>() {
            @Override
            public void onSuccess(Integer response) {
                BroadcastUtils.badgeUpdate(MainActivity.this.getApplicationContext(), response);
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }


    private void startUpdatingBadge() {
        // The poll keeps only the application context, which it passes to
        // BroadcastUtils.badgeUpdate.
        updateBadgeHandler = new MyHandler().start(getApplicationContext());
    }

    private void stopUpdatingBadge() {
        if (updateBadgeHandler != null) {
            updateBadgeHandler.stop();
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity. The first poll runs after the
     * short delay; each answer, success or failure, posts the next poll one period later. The real
     * interval is therefore 60 seconds plus the request time.
     */
    static class MyHandler extends Handler {
        private int delay = 1; // 1 ms
        int period = 60000; // 60 sec

        Runnable badgeRunnable;
        boolean stopped;

        public MyHandler start(final Context context) {

            badgeRunnable = new Runnable() {
                @Override
                public void run() {
                    HttpClient.shared().getUnreadNotificationCount(new ResponseHandler<Integer>() {
                        @Override
                        public void onSuccess(Integer response) {
                            BroadcastUtils.badgeUpdate(context, response);
                            // The stopped check keeps an answer that arrives after stop() from
                            // posting a next poll.
                            if (!stopped) {
                                postDelayed(badgeRunnable, period);
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            if (!stopped) {
                                postDelayed(badgeRunnable, period);
                            }
                        }
                    });
                }
            };

            postDelayed(badgeRunnable, delay);
            return this;
        }

        /**
         * Removes a poll that is still waiting in the queue; an answer still in flight posts no next poll.
         */
        public void stop() {
            stopped = true;
            this.removeCallbacks(badgeRunnable);
        }
    }


    /**
     * Returns true only on the first call for this activity instance. A recreated activity is a
     * new instance, so it returns true once again.
     */
    public boolean firstStart() {
        boolean firstStart = false;
        if (this.firstStart) {
            this.firstStart = false;
            firstStart = true;
        }
        return firstStart;
    }

    /**
     * Pending actions for onPostResume; NONE means nothing is pending.
     */
    private enum ResultType {
        NONE,
        PROFILE,
        CONTENT,
        NOTIFICATION,
        LOCATION_FEED,
        DOCUMENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stops the activity's own updates at the first fix. Listeners passed to
        // requestLocationUpdate by others are not affected.
        removeLocationUpdates(MainActivity.this);
    }
}
