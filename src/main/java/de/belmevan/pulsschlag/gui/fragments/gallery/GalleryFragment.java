/*
 * Shows a document's images in a ViewPager, with the like state, a preview of likers and the
 * comments of the page in view below it. onCreateView wires the pager and buttons, and every page
 * change goes through showImage. showImage rebinds at once, then fetches details and likers for
 * that image, and rebinds again only if the same image is still current. The pager can count more
 * pages than there are loaded images; near the end the adapter asks the document for more, and
 * when they arrive it fills the pages it already created, found by their tags. Likes and comments
 * change the Image in place, then documentChanged and bindImage bring the snapshot and the views
 * up to date.
 */
package de.belmevan.pulsschlag.gui.fragments.gallery;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over a document's images with the current image's likes and comments.
 * Lives in ImageGalleryActivity, which reads "document" and "POSITION" into its arguments.
 */
public class GalleryFragment extends Fragment {
    private static final String TAG = GalleryFragment.class.getSimpleName();

    private Document document;
    private ViewPager pager;
    private ImageButton likeButton;
    private TextView likesLabel;
    private LinearLayout commentContainer;
    private EditText commentField;
    /**
     * True while a load-more request runs, so scrolling over several pages near the end starts
     * only one request; the load callback clears it.
     */
    private boolean isLoadingImages = false;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_ attributes on the root of gallery_frame are
        // not applied.
        View view = inflater.inflate(R.layout.gallery_frame, null);
        // The arguments must hold a serialized Document under "document"; without arguments this
        // line throws.
        document = (Document) getArguments().getSerializable("document");
        // With no position in the arguments the gallery opens on the first page.
        int position = getArguments().getInt(ImageGalleryActivity.BUNDLE_POSITION_KEY, 0);

        pager = (ViewPager) view.findViewById(R.id.gallery_pager);
        likeButton = (ImageButton) view.findViewById(R.id.gallery_like_button);
        likesLabel = (TextView) view.findViewById(R.id.gallery_likes);
        commentContainer = (LinearLayout) view.findViewById(R.id.gallery_comments);
        commentField = (EditText) view.findViewById(R.id.gallery_comment_field);
        Button commentButton = (Button) view.findViewById(R.id.gallery_comment_button);

        pager.setAdapter(new ImagePagerAdapter());
        // Set before the listener is attached, so it does not reach showImage; the call at the end
        // of this method covers the first page.
        pager.setCurrentItem(position);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showImage(position);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLike();
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendComment();
            }
        });

        // Loads details for the opening page; later pages get theirs from onPageSelected.
        showImage(position);
        return view;
    }

    /**
     * The current image, or null while its page has no loaded image yet.
     */
    private Image getCurrentImage() {
        int position = pager.getCurrentItem();
        // Example: with 10 images loaded and 30 counted, page 12 yields null until load-more
        // brings its image in.
        return position < document.getImages().size() ? document.getImages().get(position) : null;
    }

    private void showImage(int position) {
        // Binds first, so the previous page's comments and likes vanish at once, even when this
        // page has no image yet; bindImage reads the pager's current item, not the argument.
        bindImage();
        // Pages past the loaded images stop here; the load-more callback calls showImage again
        // once their images exist.
        if (position >= document.getImages().size()) {
            return;
        }

        final Image image = document.getImages().get(position);
        // Likers are requested only after the details succeed; the response is Void, so each
        // rebind reads whatever the Image object holds by then.
        HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                HttpClient.shared().getLikesForImage(image, 0, 4, new ResponseHandler<List<User>>() {
                    @Override
                    public void onSuccess(List<User> response) {
                        image.setPreviewForLikes(response);
                        // Rebinds only while the fragment is attached and the user has not swiped
                        // away meanwhile; the check compares the very object that was fetched.
                        if (getActivity() != null && image == getCurrentImage()) {
                            bindImage();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
                // Rebinds for the details right away, without waiting for the likers request.
                if (getActivity() != null && image == getCurrentImage()) {
                    bindImage();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    private void bindImage() {
        Image image = getCurrentImage();
        // Cleared in every case, so a page without an image never shows the comment rows of
        // another page.
        commentContainer.removeAllViews();
        if (image == null) {
            likesLabel.setText(null);
            likeButton.setImageResource(R.drawable.teaser_button_like);
            return;
        }

        likeButton.setImageResource(image.isLikedByLoggedInUser() ? R.drawable.teaser_button_like_on : R.drawable.teaser_button_like);

        // getQuantityString picks the plural form by the like count and also formats that count
        // into it.
        String likes = getResources().getQuantityString(R.plurals.document_likes_count, image.getLikeCount(), image.getLikeCount());
        if (image.getPreviewForLikes() != null && !image.getPreviewForLikes().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (User user : image.getPreviewForLikes()) {
                names.add(user.getName());
            }
            // Example: preview users named a, null and b give a second line "a, b", since
            // skipNulls drops the null name; with no preview only the count line shows.
            likes = likes + "\n" + Joiner.on(", ").skipNulls().join(names);
        }
        likesLabel.setText(likes);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Comment comment : image.getComments()) {
            // Inflated against the container for its layout params but not attached, as addView
            // below attaches it.
            View row = inflater.inflate(R.layout.details_comment_cell, commentContainer, false);
            // A comment without an author still gets a row: the avatar helper receives the null
            // author and the name shows empty text.
            ViewUtils.setAvatarForUser((ImageView) row.findViewById(R.id.details_comment_avatar), comment.getAuthor(), getResources());
            ((TextView) row.findViewById(R.id.details_comment_author)).setText(comment.getAuthor() != null ? comment.getAuthor().getName() : null);
            ((TextView) row.findViewById(R.id.details_comment_text)).setText(comment.getComment());
            commentContainer.addView(row);
        }
    }

    private void onLike() {
        Image image = getCurrentImage();
        if (image == null) {
            return;
        }

        // Flips state, count and the own name in the preview, and sends likeImage/unlikeImage.
        image.switchLikeStatus();
        // The snapshot is updated before the rebind; both read the Image already changed by
        // switchLikeStatus.
        documentChanged();
        bindImage();
    }

    /**
     * An empty comment is not sent. Otherwise it shows at once and goes to the server.
     */
    private void onSendComment() {
        Image image = getCurrentImage();
        // Trimmed, so a comment of only spaces counts as empty.
        String text = commentField.getText().toString().trim();
        if (image == null || !ViewUtils.validateForEmpty(text, getActivity())) {
            return;
        }

        // Built locally with the logged-in user as author, so it can be shown before the server
        // answers.
        Comment comment = Comment.Builder().setComment(text).setAuthor(Preferences.me());
        image.addComment(comment);
        // Nothing here waits for the answer, so the local comment stays in the image whatever the
        // request returns.
        HttpClient.shared().postCommentForImage(image, comment);

        // The field is cleared and the keyboard hidden only after a valid send; a rejected text
        // stays in the field.
        commentField.setText(null);
        KeyboardUtils.hideKeyboard(getActivity());
        documentChanged();
        bindImage();
    }

    /**
     * A snapshot document shows its image's likes and comments; the activity broadcasts the
     * updated document when it finishes.
     */
    private void documentChanged() {
        // Documents that are not snapshots are left as they are. The cast needs
        // ImageGalleryActivity as host; this runs only from click handlers, while the activity is
        // present.
        if (document.isSnapshot()) {
            document.updateSnapshot();
            ((ImageGalleryActivity) getActivity()).setDocument(document);
        }
    }

    /**
     * One ImageView per page; the count is the document's total image count, which can exceed the
     * number of images loaded.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return document.getImageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImageView imageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.gallery_image_cell, collection, false);
            // Pages beyond the loaded images stay empty until the load callback finds them by
            // their tag.
            if (position < document.getImages().size()) {
                ImageLoader.getInstance().displayImage(document.getImages().get(position).getLarge(), imageView);
            }
            // The tag lets the load-more callback find this page once its image arrived.
            imageView.setTag("image-" + position);
            collection.addView(imageView);

            // Load more images near the end of the loaded ones.
            if (position > document.getImages().size() - 3 && document.getImages().size() < getCount() && !isLoadingImages) {
                isLoadingImages = true;
                // Remembered so the callback knows which indices are new.
                final int oldImageCount = document.getImages().size();
                document.loadMoreImagesWithHandler(new Maker() {
                    @Override
                    public void make() {
                        // Cleared before the attach check, so a later page can start the next load
                        // even if this answer arrives late.
                        isLoadingImages = false;
                        if (getActivity() == null) {
                            return;
                        }
                        // Only pages the pager still holds are found here; pages created later
                        // load their image in instantiateItem.
                        for (int i = oldImageCount; i < document.getImages().size(); i++) {
                            ImageView page = (ImageView) pager.findViewWithTag("image-" + i);
                            if (page != null) {
                                ImageLoader.getInstance().displayImage(document.getImages().get(i).getLarge(), page);
                            }
                        }
                        // The current page may have been waiting for its image.
                        if (pager.getCurrentItem() >= oldImageCount) {
                            // Running showImage again for a current page at or past the old count
                            // fetches its details, now that its image exists.
                            showImage(pager.getCurrentItem());
                        }
                    }
                }, false);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }
}
