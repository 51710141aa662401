/*
 * Turns typed text into Tag tokens and shows each token as an inflated label. When the library
 * finishes a piece of text it calls defaultObject, which trims the text and checks it against
 * VALID_NAME; a failing name raises the Callback and stays as plain text. addTag and
 * setTokenListener share presetTags, so that tags set in code before a listener exists are not
 * reported to it as user additions.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Input field that turns typed text into Tag tokens. Text is cut into a token at a split character
 * (',' or ';') or on done; text that is no valid tag name stays as it is and the callback hears of
 * it.
 */
public class TagCompleteTextView extends TokenCompleteTextView<Tag> {

    /**
     * A tag name has 2 to 30 letters, digits, blanks or hyphens.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N} \\-]{2,30}");

    /**
     * Null until setCallback is called; a failed check then happens silently.
     */
    private Callback callback;

    /**
     * Tags added before a token listener was set. Tokens are inserted later (the library posts
     * them), so the listener would otherwise hear of them as new.
     */
    private final List<Tag> presetTags = new ArrayList<Tag>();
    /**
     * Tells addTag whether a listener already exists; it is set and cleared only in
     * setTokenListener.
     */
    private boolean hasTokenListener = false;

    public TagCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Tag tag) {
        // Inflated without a parent, so the token layout keeps no layout params from a container.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.content_tag_token, null);
        view.setText(tag.getName());
        return view;
    }

    @Override
    protected Tag defaultObject(String completionText) {
        // The check runs on the trimmed text, and the new Tag gets that trimmed name.
        String name = completionText.trim();
        if (!VALID_NAME.matcher(name).matches()) {
            if (callback != null) {
                callback.onValidationError();
            }
            // null leaves the typed text in place
            return null;
        }
        return Tag.Builder().setName(name);
    }

    public void addTag(Tag tag) {
        // Records the tag only while no listener is set; once a listener exists, the addition is
        // reported as usual.
        if (!hasTokenListener) {
            presetTags.add(tag);
        }
        addObject(tag);
    }

    @Override
    public void setTokenListener(final TokenListener<Tag> listener) {
        // Passing null clears the flag, so later addTag calls are recorded in presetTags again.
        hasTokenListener = listener != null;
        super.setTokenListener(listener == null ? null : new TokenListener<Tag>() {
            @Override
            public void onTokenAdded(Tag token) {
                // remove drops only one equal entry and returns true just once for it, so a preset
                // tag is hidden from the listener a single time and any later equal token is
                // reported.
                if (!presetTags.remove(token)) {
                    listener.onTokenAdded(token);
                }
            }

            @Override
            public void onTokenRemoved(Tag token) {
                // Removals are always passed on, preset tags included.
                listener.onTokenRemoved(token);
            }
        });
    }

    /**
     * The text typed after the last token.
     */
    public String getCurrentText() {
        return currentCompletionText();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        public void onValidationError();
    }
}
