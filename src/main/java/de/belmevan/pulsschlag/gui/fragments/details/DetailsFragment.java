/*
 * Shows a single document with author, place, linked text, images, an optional lottery button,
 * likes and comments, and lets the user like, comment and open profiles or the gallery.
 * onCreateView wires the views and binds the document from Builder at once. It then asks the
 * server for the full details and binds again when they arrive, so every bind method rebuilds its
 * views from scratch. displayFeature, set before the view is created, decides whether the screen
 * opens at the comments or with the comment field focused. Callbacks check getActivity() because
 * they may fire after the fragment was detached.
 */
package de.belmevan.pulsschlag.gui.fragments.details;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;
import java.util.Map;

/**
 * Shows one document with its text, images, likes and all comments, and lets the user comment.
 */
public class DetailsFragment extends PulsschlagFragment {
    private static final String TAG = DetailsFragment.class.getSimpleName();

    /**
     * Display feature 1 opens scrolled to the comments, 2 with the comment field focused.
     */
    private static final int FEATURE_COMMENTS = 1;
    private static final int FEATURE_WRITE_COMMENT = 2;

    private Document document;
    /**
     * 0, or any value other than the two features, opens the details at the top with nothing
     * focused.
     */
    private int displayFeature = 0;

    private ScrollView scrollView;
    private ImageView avatar;
    private TextView authorLabel;
    private TextView dateLabel;
    private TextView placeLabel;
    private TextView titleLabel;
    private TextView textLabel;
    private LinearLayout imageContainer;
    private ActionButton lotteryButton;
    private ImageButton likeButton;
    private TextView likesLabel;
    private TextView commentsHeader;
    private LinearLayout commentContainer;
    private EditText commentField;

    /**
     * Every bind method and click handler reads this one document object; the details request
     * fills it in place, since its success handler only rebinds the same object.
     */
    public static DetailsFragment Builder(Document document) {
        DetailsFragment fragment = new DetailsFragment();
        fragment.document = document;
        fragment.navigationTitle = R.string.details_title;
        return fragment;
    }

    public DetailsFragment setDisplayFeature(int displayFeature) {
        this.displayFeature = displayFeature;
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_frame, null);
        prepareViewForLottery(view);

        scrollView = (ScrollView) view.findViewById(R.id.details_scroll);
        avatar = (ImageView) view.findViewById(R.id.details_avatar);
        authorLabel = (TextView) view.findViewById(R.id.details_author);
        dateLabel = (TextView) view.findViewById(R.id.details_date);
        placeLabel = (TextView) view.findViewById(R.id.details_place);
        titleLabel = (TextView) view.findViewById(R.id.details_title);
        textLabel = (TextView) view.findViewById(R.id.details_text);
        imageContainer = (LinearLayout) view.findViewById(R.id.details_images);
        lotteryButton = (ActionButton) view.findViewById(R.id.details_lottery_button);
        likeButton = (ImageButton) view.findViewById(R.id.details_like_button);
        likesLabel = (TextView) view.findViewById(R.id.details_likes);
        commentsHeader = (TextView) view.findViewById(R.id.details_comments_header);
        commentContainer = (LinearLayout) view.findViewById(R.id.details_comments);
        commentField = (EditText) view.findViewById(R.id.details_comment_field);
        Button commentButton = (Button) view.findViewById(R.id.details_comment_button);

        ViewUtils.activateClickableSpans(textLabel);
        ViewUtils.activateClickableSpans(likesLabel);

        // One listener serves both avatar and name; it reads document.getAuthor() at click time,
        // so it follows an author filled in by the details load.
        View.OnClickListener onAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserProfile(document.getAuthor());
            }
        };
        avatar.setOnClickListener(onAuthor);
        authorLabel.setOnClickListener(onAuthor);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchLikeStatus changes count and like text and sends the like to the server.
                document.switchLikeStatus();
                // Only the like row is redrawn, not the whole document.
                bindLikes();
            }
        });

        lotteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLottery(document);
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendComment();
            }
        });

        // The first bind uses whatever the passed document already holds, so the screen fills
        // before the request returns.
        bindDocument();

        // The document handed in may come from a feed with only its last comments, so the full
        // details are loaded here.
        HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                if (getActivity() != null) {
                    bindDocument();
                    // Scrolls again after the rebind, because the newly bound content can change
                    // the height above the comments header.
                    if (displayFeature == FEATURE_COMMENTS) {
                        scrollToComments();
                    }
                }
            }

            // On failure the screen keeps showing the document as first bound.
            @Override
            public void onFailure(Throwable throwable) {
            }
        });

        // Runs for the first bind too, so the screen scrolls before the details have loaded.
        if (displayFeature == FEATURE_COMMENTS) {
            scrollToComments();
        } else if (displayFeature == FEATURE_WRITE_COMMENT) {
            // Posted, so it runs after MainActivity hid the keyboard on the push.
            commentField.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        commentField.requestFocus();
                        KeyboardUtils.showKeyboard(getActivity());
                    }
                }
            });
        }
        return view;
    }

    /**
     * Posted so the scroll happens on a later turn of the UI thread, after the current binding has
     * finished; it scrolls to the header's top offset inside the scroll content.
     */
    private void scrollToComments() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, commentsHeader.getTop());
            }
        });
    }

    /**
     * Rebinds everything from the current document and runs once before and once after the details
     * load. Each part must therefore overwrite or clear what it set before, as the place label's
     * GONE branch and the container resets do.
     */
    private void bindDocument() {
        User author = document.getAuthor();
        ViewUtils.setAvatarForUser(avatar, author, getResources());
        // A missing author leaves the name empty; the avatar helper also receives the null author.
        authorLabel.setText(author != null ? author.getName() : null);
        dateLabel.setText(document.getFormattedDate());

        // The place label is shown only for documents with a POI, and it is hidden again if a
        // rebind finds none.
        if (document.getPoi() != null) {
            placeLabel.setVisibility(View.VISIBLE);
            placeLabel.setText(document.getPoi().getName());
        } else {
            placeLabel.setVisibility(View.GONE);
        }

        titleLabel.setText(document.getTitle());

        // Bold tags become spans; in-app links open that post, other links the web view.
        SpannableStringBuilder text = new SpannableStringBuilder(Strings.nullToEmpty(document.getText()));
        Map<String, Map<Range, String>> linkMap = HtmlUtils.parse(text, getResources());
        textLabel.setText(ViewUtils.handleLinkMapForSpannable(linkMap, text, getActivity()));

        bindImages();

        // The button is shown only for a lottery that has not expired; a click passes the whole
        // document to onLottery.
        if (document.getLottery() != null && !document.getLottery().isExpired()) {
            lotteryButton.setVisibility(View.VISIBLE);
            // There is no default case, so a type other than these four leaves the button with its
            // previous title.
            switch (document.getLottery().getType()) {
                case CLICK:
                    lotteryButton.setTitle(R.string.feed_lottery_click);
                    break;
                case MEDIA:
                    lotteryButton.setTitle(R.string.feed_lottery_media);
                    break;
                case QUESTION:
                    lotteryButton.setTitle(R.string.feed_lottery_question);
                    break;
                case TAG:
                    lotteryButton.setTitle(R.string.feed_lottery_tag);
                    break;
            }
        } else {
            lotteryButton.setVisibility(View.GONE);
        }

        bindLikes();
        bindComments();
    }

    /**
     * Rebuilds the image cells from the document's current list and, when the document reports
     * more images than it holds, asks it to load the rest.
     */
    private void bindImages() {
        // Cleared first because this method runs again after every load.
        imageContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<Image> images = document.getImages();
        for (int i = 0; i < images.size(); i++) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.details_image_cell, imageContainer, false);
            ImageLoader.getInstance().displayImage(images.get(i).getLarge(), imageView);
            // Copied into a final so each click listener keeps its own index; the gallery opens at
            // that image with the whole document.
            final int position = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                    intent.putExtra("document", document);
                    intent.putExtra(ImageGalleryActivity.BUNDLE_POSITION_KEY, position);
                    getActivity().startActivity(intent);
                }
            });
            imageContainer.addView(imageView);
        }

        // The remaining images load once; the Maker shows them when they arrived.
        if (images.size() < document.getImageCount()) {
            document.loadMoreImagesWithHandler(new Maker() {
                @Override
                public void make() {
                    // Example: with getImageCount() 5 and 2 images held, two cells are bound and
                    // the rest are requested. When the Maker runs with 5 images and 2 cells, all 5
                    // are rebound; if the list has not grown, no rebind happens.
                    if (getActivity() != null && document.getImages().size() > imageContainer.getChildCount()) {
                        bindImages();
                    }
                }
            }, false);
        }
    }

    /**
     * Picks the like icon from the logged-in user's like state and, when there are likes, builds
     * the like text with a tappable span for each user's range.
     */
    private void bindLikes() {
        likeButton.setImageResource(document.isLikedByLoggedInUser() ? R.drawable.teaser_button_like_on : R.drawable.teaser_button_like);

        if (document.getLikeCount() > 0) {
            SpannableStringBuilder sb = document.getFormattedLikeText(getResources());
            // Each entry maps a character range of the like text to the user named there;
            // EXCLUSIVE_EXCLUSIVE keeps text added at a range's edges out of the link.
            for (final Map.Entry<Range, User> entry : document.getLikeMap().entrySet()) {
                LinkSpan span = new LinkSpan(getResources(), 0) {
                    @Override
                    public void onClick(View widget) {
                        showUserProfile(entry.getValue());
                    }
                };
                sb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            likesLabel.setText(sb);
            likesLabel.setVisibility(View.VISIBLE);
        } else {
            // With no likes the label is cleared and hidden, so a like that was switched off
            // leaves no old text behind.
            likesLabel.setText(null);
            likesLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds one row per comment in document order; it is called from bindDocument and after
     * sending, so the container is emptied first.
     */
    private void bindComments() {
        commentContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Comment comment : document.getComments()) {
            View row = inflater.inflate(R.layout.details_comment_cell, commentContainer, false);
            ImageView commentAvatar = (ImageView) row.findViewById(R.id.details_comment_avatar);
            TextView authorView = (TextView) row.findViewById(R.id.details_comment_author);
            TextView textView = (TextView) row.findViewById(R.id.details_comment_text);

            ViewUtils.setAvatarForUser(commentAvatar, comment.getAuthor(), getResources());
            // A comment author may be null; the name is then left empty, and a tap on that row's
            // avatar or name does nothing.
            authorView.setText(comment.getAuthor() != null ? comment.getAuthor().getName() : null);
            textView.setText(comment.getComment());

            View.OnClickListener onAuthor = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserProfile(comment.getAuthor());
                }
            };
            commentAvatar.setOnClickListener(onAuthor);
            authorView.setOnClickListener(onAuthor);
            commentContainer.addView(row);
        }
    }

    /**
     * An empty comment is not sent. Otherwise it shows at once and goes to the server.
     */
    private void onSendComment() {
        // Surrounding whitespace is trimmed before the empty check, so a comment of only spaces
        // counts as empty.
        String text = commentField.getText().toString().trim();
        if (!ViewUtils.validateForEmpty(text, getActivity())) {
            return;
        }

        // The new comment carries the logged-in user from Preferences as its author.
        Comment comment = Comment.Builder().setComment(text).setAuthor(Preferences.me());
        document.addComment(comment);

        // The field is cleared and the keyboard hidden before the rows are rebuilt with the new
        // comment.
        commentField.setText(null);
        KeyboardUtils.hideKeyboard(getActivity());
        bindComments();
    }

    private void showUserProfile(User user) {
        // Authors can be null, so every profile tap goes through this guard.
        if (user == null) {
            return;
        }
        UserProfileFragment fragment = UserProfileFragment.Builder().setUser(user);
        getMainActivity().pushFragment(fragment);
    }
}
