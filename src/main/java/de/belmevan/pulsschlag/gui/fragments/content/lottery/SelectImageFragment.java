/*
 * Lets the user pick one image with the system picker, shows it scaled down and, on next, uploads
 * it and stores the returned id in the lottery data before moving on. The picked image lives in
 * the shared Content, so showImage reads it both when the view is built and after each pick.
 * onActivityResult replaces that image and onNext uploads the first one. The upload handler checks
 * getActivity() because the response can arrive after the fragment has left its activity.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.util.ProgressUtils;

/**
 * Media lottery: the user picks an image (system picker); it is uploaded and its id goes into the
 * LotteryData.
 */
public class SelectImageFragment extends LotteryFragment {

    private static final String TAG = SelectImageFragment.class.getSimpleName();

    /**
     * Tags the picker request so that onActivityResult only handles the result of this fragment's
     * image pick.
     */
    private static final int REQUEST_CODE_IMAGE = 2002;

    public static SelectImageFragment Builder() {
        return new SelectImageFragment();
    }

    /**
     * The picked image is kept in the content.
     */
    public SelectImageFragment addData(Content content, Lottery lottery) {
        setContent(content);
        // Only the lottery is handed to the base class; document and data are passed as null here.
        setData(null, lottery, null);
        return this;
    }

    public SelectImageFragment addDocument(Document document) {
        this.document = document;
        return this;
    }

    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_lottery_select_image, null);
        prepareBar(v);

        imageView = (ImageView) v.findViewById(R.id.lottery_image);
        // Shows an image already held in the content, so a recreated view keeps the earlier pick.
        showImage();

        v.findViewById(R.id.lottery_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type and CATEGORY_OPENABLE asks for any
                // image that can be opened as a stream, and the answer comes back in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_CODE_IMAGE);
            }
        });

        v.findViewById(R.id.lottery_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled picks, other request codes and results without a URI are ignored, leaving the
        // current image as it is.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            ImageItem item = ImageItem.Builder(getActivity(), intent.getData());
            // A null item means the URI could not be turned into an image item; the previous image
            // is kept and a toast is shown.
            if (item == null) {
                Toast.makeText(getActivity(), R.string.toast_content_image_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            // One image per participation
            getContent().getImages().clear();
            getContent().addImage(item);
            showImage();
        }
    }

    private void showImage() {
        if (!getContent().getImages().isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes a
            // 1000x750 bitmap, a sixteenth of the pixels, for the preview.
            options.inSampleSize = 4;
            imageView.setImageBitmap(BitmapFactory.decodeFile(
                    getContent().getImages().get(0).getFile().getAbsolutePath(), options));
        }
    }

    private void onNext() {
        // Nothing is uploaded until an image has been picked.
        if (getContent().getImages().isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_lottery_image_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
        HttpClient.shared().uploadImage(getContent().getImages().get(0).getFile(), null,
                getContent().getCopyright(), new ResponseHandler<Integer>() {
                    @Override
                    public void onSuccess(Integer response) {
                        ProgressUtils.hideDialog(dialog);
                        // The image id returned by the server is stored in data before
                        // showDataOrGoOn runs.
                        data.setImageId(response);
                        // The dialog is hidden in any case, but the next step only runs while the
                        // fragment is still attached.
                        if (getActivity() != null) {
                            showDataOrGoOn();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ProgressUtils.hideDialog(dialog);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.toast_content_upload_failure, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
