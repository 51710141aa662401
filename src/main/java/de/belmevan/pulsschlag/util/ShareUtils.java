/*
 * Sends a URL as plain text through the system chooser, titled by the share_chooser_title string;
 * the given activity starts the chooser, so it must not be null.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Intent;

import de.belmevan.pulsschlag.R;

public class ShareUtils {

    /** Offers the link to the apps that share text (a chooser). */
    public static void shareUrl(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }
}
