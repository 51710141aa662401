/*
 * Helpers for Android views: converting dp to pixels, changing padding, margins and layout params,
 * shortening text, setting avatars and follow buttons, enlarging touch areas and opening URLs.
 * handleLinkMapForSpannable attaches clickable spans to text. In-app links load a document's
 * details, and its likes when there are at most four, before showing a details fragment in
 * MainActivity. External links open in WebViewActivity. The nested AndroidBug5497Workaround
 * listens for layout changes of an activity's content and shrinks that content to the visible
 * window height while the keyboard covers part of it.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class ViewUtils {

    final static String TAG = ViewUtils.class.getSimpleName();

    /**
     * Multiplies by the display density and truncates toward zero. For example, 48 dp at density
     * 2.0 gives 96 px, and 1 dp at density 0.75 gives 0.
     */
    public static int dpInPx(int dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int barHeightInPx(Resources resources) {
        return dpInPx(Defaults.NAVIGATION_BAR_HEIGHT, resources);
    }

    /**
     * The view must be inside a RelativeLayout, or the cast throws ClassCastException.
     * setTopMargin and setLayoutBelow depend on this.
     */
    public static RelativeLayout.LayoutParams getLp(final View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    public static void setTopMargin(View v, int topMargin) {
        RelativeLayout.LayoutParams lp = getLp(v);
        lp.topMargin = topMargin;
        v.setLayoutParams(lp);
    }

    /**
     * Each padding setter replaces only the named sides and reads the current values for the other
     * sides.
     */
    public static void setTopPadding(View v, int topPadding) {
        v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setLeftAndRightPadding(View v, int padding) {
        v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());
    }

    public static void setLeftPadding(View v, int padding) {
        v.setPadding(padding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setRightPadding(View v, int padding) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), padding, v.getPaddingBottom());
    }

    /**
     * Changes the existing params in place without calling setLayoutParams, so the rule takes
     * effect at the view's next layout. The target needs a valid id.
     */
    public static void setLayoutBelow(View origin, View target) {
        RelativeLayout.LayoutParams lp = getLp(origin);
        lp.addRule(RelativeLayout.BELOW, target.getId());
    }

    /**
     * The result keeps count - 4 characters and adds " ..." (four characters), so it is exactly
     * count characters long. For example, "Hello World" with count 8 becomes "Hell ...". Strings
     * of four characters or fewer, and strings no longer than count, are returned unchanged.
     */
    public static String ellipsize(String value, int count) {
        if (value != null && value.length() > count && value.length() > 4) {
            return new StringBuilder(value.substring(0, count - 4)).append(" ...").toString();
        }
        return value;
    }

    /**
     * Cuts the string hard to count characters without a marker. For example, "Hello World" with
     * count 5 gives "Hello". A null value is returned as null.
     */
    public static String truncate(String value, int count) {
        if (value != null && value.length() > count) {
            return value.substring(0, count);
        }
        return value;
    }

    /**
     * Chooses among three cases. A missing user shows the male placeholder, a user without an
     * avatar shows a placeholder for their gender, and otherwise the thumbnail URL is loaded
     * asynchronously by Universal Image Loader.
     */
    public static void setAvatarForUser(ImageView avatar, User user, Resources resources) {
        if (user == null) {
            avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_male));
            //Error case: User not loaded
        } else if (user.getAvatar() == null) {
            if (user.isMale()) {
                avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_male));
            } else {
                avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_female));
            }
        } else {
            ImageLoader.getInstance().displayImage(user.getAvatar().getThumb(), avatar);

        }
    }

    /**
     * The title and the background colour both follow whether the logged-in user already follows
     * this user.
     */
    public static void setFollowButton(User user, ActionButton button, Resources resources) {
        if (user.isFollowedByLoggedInUser()) {
            button.setTitle(R.string.follower_followed);
            button.setBackgroundColor(resources.getColor(R.color.flash));
        } else {
            button.setTitle(R.string.follower_notFollowed);
            button.setBackgroundColor(resources.getColor(R.color.alternative_flash));
        }
    }

    /**
     * Without LinkMovementMethod, the TextView does not pass taps on to ClickableSpans such as the
     * LinkSpans set by handleLinkMapForSpannable.
     */
    public static void activateClickableSpans(TextView v) {
        v.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Android requires requestWindowFeature to be called before the activity's content view is
     * set.
     */
    public static void requestFullscreenFeature(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Returned as a Runnable because getHitRect only gives real bounds after layout, so the caller
     * can run it once the view is laid out.
     */
    public static Runnable getTouchDelegateAction(final View delegate,
                                                  final int topPadding, final int bottomPadding, final int leftPadding, final int rightPadding) {
        return new Runnable() {
            public void run() {
                Rect touchRect = new Rect();
                delegate.getHitRect(touchRect);
                // Negative paddings are clamped to 0, so the touch area can only grow beyond the
                // view's own bounds.
                touchRect.top -= Math.max(0, topPadding);
                touchRect.bottom += Math.max(0, bottomPadding);
                touchRect.left -= Math.max(0, leftPadding);
                touchRect.right += Math.max(0, rightPadding);
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);
                // The delegate is installed on the direct parent, and the enlarged rectangle is in
                // that parent's coordinates. A detached view gets no delegate.
                if (delegate.getParent() != null) {
                    ((View) delegate.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        };
    }

    /**
     * The URL is handed to WebViewActivity as the "URL" extra.
     */
    public static void handleUrl(Activity activity, String url) {

        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("URL", url);
        activity.startActivity(intent);

    }

    /**
     * True only for non-null, non-empty text. The activity argument is not read.
     */
    public static boolean validateForEmpty(String text, Activity activity) {
        return !Strings.isNullOrEmpty(text);
    }

    /**
     * Creates new params when the view has none. Otherwise it changes the existing width and
     * height in place without calling setLayoutParams, so the new size applies at the next layout.
     */
    public static void setWidthAndHeightAbsListView(View v, int width, int height) {

        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();

        if (lp == null) {
            AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(width, height);
            v.setLayoutParams(lp1);
        } else {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }
    }

    /**
     * Behaves like the AbsListView variant. It throws ClassCastException if the view already has
     * params of another type.
     */
    public static void setWidthAndHeightRelLayout(View v, int width, int height) {

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

        if (lp == null) {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(width, height);
            v.setLayoutParams(lp1);
        } else {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }
    }

    /**
     * The map must contain both "IN_APP_LINKS" and "EXTERNAL_LINKS", or iterating the missing one
     * throws a NullPointerException. Each Range gives start and end offsets into ssb. The same
     * builder is returned with the spans added.
     */
    public static SpannableStringBuilder handleLinkMapForSpannable(final Map<String, Map<Range, String>> map,
                                                                   SpannableStringBuilder ssb, final Activity activity) {

        Map<Range, String> inAppMap = map.get("IN_APP_LINKS");
        Map<Range, String> externalMap = map.get("EXTERNAL_LINKS");
        // The spans live as long as the text does, so the click handlers reach the activity only
        // through this weak reference and do nothing once it has been collected.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        for (final Map.Entry<Range, String> entry : inAppMap.entrySet()) {

            LinkSpan span = new LinkSpan(activity.getResources(), 0) {
                @Override
                public void onClick(View v) {
                    // The in-app link value must be a decimal document id, or Long.valueOf throws
                    // NumberFormatException when the link is clicked.
                    Long id = Long.valueOf(entry.getValue());

                    Log.i(TAG, "Document Id is: " + id);

                    final Document document = Document.Builder().setId(id);
                    // Only MainActivity can push the details fragment in place. Any other activity
                    // broadcasts the document and finishes, in the else branch.
                    if (weakActivity != null && weakActivity.get() != null && weakActivity.get() instanceof MainActivity) {
                        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(weakActivity != null ? weakActivity.get() : null);


                        // Load the details, then the likes if there are only a few
                        HttpClient.shared().getDetailsForDocument(document,
                                new ResponseHandler<Void>() {
                                    @Override
                                    public void onSuccess(Void response) {
                                        if (weakActivity != null && weakActivity.get() != null) {

                                            // Likes are fetched up front only when there are
                                            // between 1 and 4. For example, a like count of 3
                                            // requests likes 0 to 3 before navigating. A count of
                                            // 0 or 5 goes straight to the details fragment.
                                            if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                                                HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                                                    @Override
                                                    public void onSuccess(List<User> response) {
                                                        if (weakActivity != null && weakActivity.get() != null) {
                                                            // The dialog is dismissed on every exit path that
                                                            // still has an activity: after the likes load, on
                                                            // either failure, and in the branch without likes.
                                                            ProgressUtils.hideDialog(dialog);
                                                            document.addAndInitializeLikes(response, weakActivity.get().getResources());
                                                            if (weakActivity.get() instanceof MainActivity) {
                                                                ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();

                                                            }

                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable throwable) {
                                                        if (weakActivity != null && weakActivity.get() != null) {
                                                            ProgressUtils.hideDialog(dialog);
                                                            Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();

                                                        }
                                                    }
                                                });
                                            } else {
                                                ProgressUtils.hideDialog(dialog);
                                                if (weakActivity.get() instanceof MainActivity) {
                                                    ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                                                }
                                            }

                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        if (weakActivity != null && weakActivity.get() != null) {
                                            ProgressUtils.hideDialog(dialog);
                                            Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                        );

                    } else {
                        // For an activity other than MainActivity, this hands the document to
                        // BroadcastUtils and then closes the current activity.
                        if (weakActivity != null && weakActivity.get() != null) {
                            BroadcastUtils.displayDocument(weakActivity.get(), document);
                            weakActivity.get().finish();
                        }
                    }
                }
            };
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range outside the
            // link.
            ssb.setSpan(span, entry.getKey().getStart(),
                    entry.getKey().getEnd(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // External link values are URLs and open in WebViewActivity through handleUrl.
        for (final Map.Entry<Range, String> entry : externalMap.entrySet()) {

            LinkSpan span = new LinkSpan(activity.getResources(), 0) {
                @Override
                public void onClick(View v) {
                    if (weakActivity != null && weakActivity.get() != null) {
                        ViewUtils.handleUrl(weakActivity.get(), entry.getValue());
                    }
                }
            };
            ssb.setSpan(span, entry.getKey().getStart(),
                    entry.getKey().getEnd(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }


    /**
     * Instances are not stored by any caller. The global layout listener registered on the content
     * child holds the only reference, and that keeps the workaround alive as long as the view
     * tree.
     */
    public static class AndroidBug5497Workaround {

        private View mChildOfContent;
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        /**
         * Call this after the content view is set, because the constructor reads the first child
         * of android.R.id.content.
         */
        public static void assistActivity(Activity activity) {
            new AndroidBug5497Workaround(activity);
        }

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            // Read after the listener is registered. This is enough because onGlobalLayout only
            // fires during a later layout pass.
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        /**
         * Runs on every global layout but acts only when the visible height has changed.
         * usableHeightPrevious starts at 0, so the first layout always sets a height.
         */
        final void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // A loss of more than a quarter of the root height counts as the keyboard being
                // shown. For example, with a root of 1920 and a visible height of 1000, the
                // difference of 920 exceeds 480, so the height becomes 1000. With a visible height
                // of 1800, the difference of 120 does not, so the height stays at 1920.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    //Keyboard shown: Resize ChildOfContent View
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    //Keyboard hidden: Full Height of ChildOfContent View
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                // Stored after the resize so that the layout triggered by requestLayout, which
                // reports the same visible height, does not resize again.
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Height of the window area that is actually visible, which excludes the parts covered by
         * system bars or the keyboard.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }
    }

}
