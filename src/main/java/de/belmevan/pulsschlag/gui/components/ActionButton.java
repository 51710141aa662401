/*
 * Button subclass that styles itself in code: both constructors run init, which sets the text
 * size, a zero minimum height, horizontal padding and type 0. setType can be called later to
 * switch colours, and an unknown type falls back to the default.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Small flat button. Type 0 (default) is filled with the flash colour, type 1 with the
 * alternative flash colour, type 2 is light grey with flash-coloured text.
 */
public class ActionButton extends Button {

    public ActionButton(Context context) {
        super(context);
        init();
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Both the TextView minimum height and the View minimum height are cleared, so the button
        // can shrink to its text instead of keeping the height of the default button style.
        setMinHeight(0);
        setMinimumHeight(0);
        int padding = ViewUtils.dpInPx(10, getResources());
        // 10 dp left and right, none above and below.
        setPadding(padding, 0, padding, 0);
        setType(0);
    }

    public void setTitle(int resId) {
        setText(resId);
    }

    /**
     * Replaces the background with a plain colour, e.g. setType(2) gives light grey with
     * flash-coloured text, and setType(5) looks like type 0.
     */
    public void setType(int type) {
        switch (type) {
            case 1:
                setBackgroundColor(getResources().getColor(R.color.alternative_flash));
                setTextColor(Color.WHITE);
                break;
            case 2:
                setBackgroundColor(getResources().getColor(R.color.lightgrey));
                setTextColor(getResources().getColor(R.color.flash));
                break;
            default:
                setBackgroundColor(getResources().getColor(R.color.flash));
                setTextColor(Color.WHITE);
                break;
        }
    }
}
