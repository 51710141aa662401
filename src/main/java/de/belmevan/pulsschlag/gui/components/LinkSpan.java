/*
 * Abstract, so each use supplies its own onClick; only the drawing is shared.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import de.belmevan.pulsschlag.R;

/**
 * Clickable span without underline. Type 0 marks a link (names, documents) in the flash colour
 * and bold; every other type (2: a comment text) keeps the colour of the surrounding text.
 */
public abstract class LinkSpan extends ClickableSpan {

    private final int type;
    private final int linkColor;

    public LinkSpan(Resources resources, int type) {
        this.type = type;
        // The colour is resolved once here, so updateDrawState needs no Resources.
        this.linkColor = resources.getColor(R.color.flash);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The underline is turned off for every type; colour and bold change only for type 0.
        ds.setUnderlineText(false);
        if (type == 0) {
            ds.setColor(linkColor);
            ds.setFakeBoldText(true);
        }
    }
}
