/*
 * Builds a bar that reports an upload: a message line plus a progress indicator. The bar is
 * inflated once, and its layout params are set in code to pin it to the bottom of a
 * RelativeLayout. Each setter returns the instance so calls can be chained, e.g.
 * Builder(c).setText(id).start(). start and stop switch only the indicator, while show and hide
 * switch the whole bar.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;

/**
 * A bar at the bottom of a RelativeLayout that tells about an upload: a message and, while the
 * upload runs (start to stop), a spinning progress indicator. The caller adds getView() to its
 * container and removes it again.
 */
public class UploadView {

    public static UploadView Builder(Context context) {
        return new UploadView(context);
    }

    private final View view;
    private final TextView textLabel;
    private final View progress;

    private UploadView(Context context) {
        // Inflated without a parent, so the bottom alignment comes only from the params set below,
        // and those apply only when the container is a RelativeLayout.
        view = LayoutInflater.from(context).inflate(R.layout.upload_view, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(lp);
        textLabel = (TextView) view.findViewById(R.id.upload_view_text);
        progress = view.findViewById(R.id.upload_view_progress);
        // The indicator stays hidden until start is called.
        progress.setVisibility(View.GONE);
    }

    public UploadView setText(int text) {
        textLabel.setText(text);
        return this;
    }

    public UploadView setText(String text) {
        textLabel.setText(text);
        return this;
    }

    public UploadView show() {
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public UploadView hide() {
        // Hides the whole bar but leaves the indicator's own visibility alone, so a later show
        // brings back a running indicator unless stop was called.
        view.setVisibility(View.GONE);
        return this;
    }

    /**
     * Shows the view with its progress indicator running.
     */
    public UploadView start() {
        show();
        progress.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Stops the progress indicator; the message stays.
     */
    public UploadView stop() {
        progress.setVisibility(View.GONE);
        return this;
    }

    public View getView() {
        return view;
    }
}
