/*
 * Hides or shows the soft keyboard through the system InputMethodManager. Both methods return at
 * once for a null activity and do nothing when the manager is unavailable. Hiding needs a window
 * token and showing does not.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /** Hides the soft keyboard of the focused view; nothing without an activity. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view, the window's decor view still supplies a window token, so hiding
        // also works when nothing has focus.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for the focused view; nothing without an activity. */
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput needs no view or token; SHOW_FORCED is passed as the show flag and
            // HIDE_IMPLICIT_ONLY as the hide flag.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
