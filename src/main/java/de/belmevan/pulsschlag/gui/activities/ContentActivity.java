/*
 * Compose screen that keeps the whole draft in one Content object, which is saved in the instance
 * state and rebuilt on recreation. The form and a fragment frame share the screen: select
 * fragments for category, tags and place replace the frame on the back stack, and the back stack
 * listener swaps the visibility of the two and refreshes the rows. Sending validates title, text
 * and category, then chains uploadImage callbacks one image at a time, collecting the returned ids
 * in order, and postDocument sends them with the draft. A LocationClient, connected between
 * onStart and onStop, serves location updates to the select fragments.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.gui.fragments.content.PreloadContent;
import de.belmevan.pulsschlag.gui.fragments.content.SelectCategoryFragment;
import de.belmevan.pulsschlag.gui.fragments.content.SelectPositionFragment;
import de.belmevan.pulsschlag.gui.fragments.content.SelectTagsFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Compose screen for a post: images, title, text, category, tags and place. Sending uploads the
 * images one after another, then posts the document and ends with RESULT_OK. An optional
 * "lottery" extra (a tag lottery) puts the lottery's tag into the post.
 */
public class ContentActivity extends FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = ContentActivity.class.getSimpleName();

    /**
     * Request code for the image picker; onActivityResult only acts on results that carry it.
     */
    public final static int REQUEST_CODE_IMAGE = 2001;

    /**
     * The draft being composed; getContent hands out this same instance, so changes made through
     * it show up in the next updateViews.
     */
    private Content content;
    /**
     * Category data loaded in onCreate and passed to the category selection.
     */
    private PreloadContent preloadContent;
    /**
     * Connected in onStart and disconnected in onStop; location requests only go out while it is
     * connected.
     */
    private LocationClient locationClient;

    // Components
    private RelativeLayout container;
    private View composeView;
    private View fragmentFrame;
    private LinearLayout imagesLayout;
    private EditText titleField;
    private EditText textField;
    private TextView categoryLabel;
    private TextView tagsLabel;
    private TextView positionLabel;
    private UploadView uploadView;

    /**
     * Set when sending starts and cleared on any failure, so a second tap on send while a chain
     * runs does nothing.
     */
    private boolean isSending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved draft already holds the lottery tag, so the tag is only added to
        // a fresh draft; adding it again would put it into the tag list twice.
        if (savedInstanceState != null) {
            content = (Content) savedInstanceState.getSerializable("content");
        } else {
            content = Content.Builder(getResources());

            // A tag lottery is joined by a post carrying its tag
            Lottery lottery = (Lottery) getIntent().getSerializableExtra("lottery");
            if (lottery != null && lottery.getTag() != null) {
                content.getTags().add(lottery.getTag());
            }
        }

        ViewUtils.requestFullscreenFeature(this);

        setContentView(R.layout.content_activity);

        container = (RelativeLayout) findViewById(R.id.content_container);
        composeView = findViewById(R.id.content_compose);
        fragmentFrame = findViewById(R.id.content_fragment_frame);
        imagesLayout = (LinearLayout) findViewById(R.id.content_images);
        titleField = (EditText) findViewById(R.id.content_title);
        textField = (EditText) findViewById(R.id.content_text);
        categoryLabel = (TextView) findViewById(R.id.content_category_value);
        tagsLabel = (TextView) findViewById(R.id.content_tags_value);
        positionLabel = (TextView) findViewById(R.id.content_position_value);

        findViewById(R.id.content_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.content_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });

        findViewById(R.id.content_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddImage();
            }
        });

        findViewById(R.id.content_category_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current category and writes the choice straight into the draft;
                // the label updates when the fragment is popped and the back stack listener runs.
                showFragment(SelectCategoryFragment.Builder()
                        .setPreloadContent(preloadContent)
                        .setSelectedCategory(content.getCategory())
                        .setCallback(new SelectCategoryFragment.Callback() {
                            @Override
                            public void onSelection(Category category) {
                                content.setCategory(category);
                            }
                        }));
            }
        });

        findViewById(R.id.content_tags_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SelectTagsFragment.Builder());
            }
        });

        findViewById(R.id.content_position_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SelectPositionFragment.Builder());
            }
        });

        // The compose form shows while no select screen is open; each return updates its rows.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateViews();
            }
        });

        // Rebuilds the thumbnails of images restored with the draft, since the image views
        // themselves are created anew.
        for (ImageItem item : content.getImages()) {
            addThumbnail(item);
        }

        uploadView = UploadView.Builder(this).setText(R.string.content_upload);

        preloadContent = PreloadContent.Builder().load();

        locationClient = new LocationClient(this, this, this);

        // Sets the visibility of form and frame and the row labels once, before any back stack
        // change; after recreation the restored back stack may still hold a select fragment.
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Copies the fields untrimmed into the draft before it is serialized; trimming only
        // happens in onSend.
        content.setTitle(titleField.getText().toString());
        content.setText(textField.getText().toString());
        outBundle.putSerializable("content", content);

        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isConnected checks keep connect and disconnect from running twice on the same
        // client.
        if (!locationClient.isConnected()) {
            locationClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (locationClient.isConnected()) {
            locationClient.disconnect();
        }
        super.onStop();
    }

    public Content getContent() {
        return content;
    }

    /**
     * Hides the keyboard, then replaces whatever fragment is in the frame and pushes the step onto
     * the back stack, so the back key returns to the form.
     */
    private void showFragment(Fragment fragment) {
        KeyboardUtils.hideKeyboard(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_fragment_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void updateViews() {
        // Any back stack entry means a select fragment is showing, so the form is hidden; with an
        // empty back stack it is the other way round.
        boolean selecting = getSupportFragmentManager().getBackStackEntryCount() > 0;
        composeView.setVisibility(selecting ? View.GONE : View.VISIBLE);
        fragmentFrame.setVisibility(selecting ? View.VISIBLE : View.GONE);

        Category category = content.getCategory();
        categoryLabel.setText(category != null ? category.getName() : getString(R.string.content_none_selected));

        // Joins tag names with commas, e.g. tags named a and b give "a, b"; no tags fall back to
        // the none-selected text.
        StringBuilder tags = new StringBuilder();
        for (Tag tag : content.getTags()) {
            if (tags.length() > 0) {
                tags.append(", ");
            }
            tags.append(tag.getName());
        }
        tagsLabel.setText(tags.length() > 0 ? tags.toString() : getString(R.string.content_none_selected));

        positionLabel.setText(content.getPoi() != null ? content.getPoi().getName() : getString(R.string.content_none_selected));
    }

    /**
     * Images
     */
    private void onAddImage() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image the user picks that can be
        // opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            ImageItem item = ImageItem.Builder(this, data.getData());
            // A null item means the image could not be taken over; the draft stays unchanged then.
            if (item == null) {
                Toast.makeText(this, R.string.toast_content_image_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            content.addImage(item);
            addThumbnail(item);
        }
    }

    private void addThumbnail(ImageItem item) {
        // 80 dp in pixels, used both as the thumbnail edge and as the lower limit for the decoded
        // size.
        int size = ViewUtils.dpInPx(80, getResources());

        // Decode a reduced copy, at least size pixels on its shorter side
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds into outWidth and outHeight without decoding any
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getFile().getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size while halving once more would still leave both sides at least
        // size. Example with size 240 and a 4000x3000 image: 2 gives 2000x1500, 4 gives 1000x750,
        // 8 gives 500x375, and 16 would give 187 on the short side, so 8 is used.
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is false and the second decode returns real pixels
        // at the chosen sample size.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(item.getFile().getAbsolutePath(), options);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = ViewUtils.dpInPx(5, getResources());
        imageView.setLayoutParams(lp);
        // CENTER_CROP fills the square box and cuts off the longer side of the reduced bitmap.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        imagesLayout.addView(imageView);
    }

    /**
     * Send
     */
    private void onSend() {
        // Ignores taps while an upload chain is running.
        if (isSending) {
            return;
        }
        KeyboardUtils.hideKeyboard(this);

        // Trimmed values go into the draft, so whitespace-only input reaches validateForEmpty as
        // an empty string.
        content.setTitle(titleField.getText().toString().trim());
        content.setText(textField.getText().toString().trim());

        // Checks run in the order title, text, category; the first that fails shows its toast and
        // leaves the draft as entered.
        if (!ViewUtils.validateForEmpty(content.getTitle(), this)) {
            Toast.makeText(this, R.string.toast_content_title_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ViewUtils.validateForEmpty(content.getText(), this)) {
            Toast.makeText(this, R.string.toast_content_text_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.getCategory() == null) {
            Toast.makeText(this, R.string.toast_content_category_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is set and the progress view added before the first request, and the chain
        // starts at index 0 with a new, empty id list.
        isSending = true;
        container.addView(uploadView.start().getView());
        uploadImage(0, new ArrayList<Long>());
    }

    /**
     * Uploads the image at index, then the next; after the last one the document is posted.
     */
    private void uploadImage(final int index, final List<Long> imageIds) {
        // The list is read again on every step; with no images the first call posts at once.
        final List<ImageItem> images = content.getImages();
        if (index >= images.size()) {
            postDocument(imageIds);
            return;
        }

        // Counts from 1, e.g. the second of three images passes 2 and 3 into the text.
        uploadView.setText(getString(R.string.content_upload_image, index + 1, images.size()));

        HttpClient.shared().uploadImage(images.get(index).getFile(), content.getTitle(), content.getCopyright(), new ResponseHandler<Integer>() {
            @Override
            public void onSuccess(Integer response) {
                // Ids are appended in upload order, so they follow the order of the images in the
                // draft; the next upload starts only from this callback.
                imageIds.add(response.longValue());
                uploadImage(index + 1, imageIds);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed image stops the chain: later images are not sent and the document is
                // not posted.
                onSendFailure(throwable);
            }
        });
    }

    private void postDocument(List<Long> imageIds) {
        uploadView.setText(R.string.content_upload);

        // An empty id list is sent as null, so a post without images carries no image list.
        HttpClient.shared().postDocument(content.getTitle(), content.getText(), content.getCategory(),
                content.getTags(), content.getPoi(), imageIds.isEmpty() ? null : imageIds, new ResponseHandler<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // RESULT_OK tells the caller a document was posted; the progress view is
                        // only stopped, since the activity finishes right after.
                        uploadView.stop().setText(R.string.content_upload_success);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        onSendFailure(throwable);
                    }
                });
    }

    /**
     * The content stays as it is, so the user can send again.
     */
    private void onSendFailure(Throwable throwable) {
        // Reached from both upload steps. Clears isSending and removes the progress view; a new
        // send starts over with an empty id list, so all images are uploaded again.
        Log.e(TAG, "Sending content failed", throwable);
        isSending = false;
        container.removeView(uploadView.stop().hide().getView());
        Toast.makeText(this, R.string.toast_content_upload_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * GPS update routines, used by the select fragments
     */

    /**
     * Returns false and requests nothing while the client is not connected.
     */
    public boolean requestLocationUpdate(LocationListener locationListener) {
        boolean indicator = false;
        if (locationClient.isConnected()) {
            // High-accuracy updates with intervals of 5 ms and 1 ms, as LocationRequest takes
            // milliseconds; the request expires after 5000 ms, so updates stop by themselves after
            // five seconds.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(5);
            locationRequest.setFastestInterval(1);
            locationRequest.setExpirationDuration(5000);
            locationClient.requestLocationUpdates(locationRequest, locationListener);
            indicator = true;
        }
        return indicator;
    }

    /**
     * Does nothing while disconnected; returns the activity so calls can be chained.
     */
    public ContentActivity removeLocationUpdates(LocationListener locationListener) {
        if (locationClient.isConnected()) {
            locationClient.removeLocationUpdates(locationListener);
        }
        return this;
    }

    /**
     * Left empty: the location methods check isConnected themselves instead of waiting for this
     * callback.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * A failed connection only leaves requestLocationUpdate returning false.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
