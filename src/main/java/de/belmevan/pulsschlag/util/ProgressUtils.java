/*
 * Shows indeterminate progress dialogs that cannot be cancelled, updates their message and
 * dismisses them. It also keeps weak references to every dialog it has shown, so that
 * hideAllDialogs can close whichever ones are still reachable. Failures while showing or
 * dismissing a dialog are caught, logged and reported to Crashlytics instead of being thrown.
 */
package de.belmevan.pulsschlag.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.belmevan.pulsschlag.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ProgressUtils {

    private static final String TAG = ProgressUtils.class.getSimpleName();

    /**
     * Weak references, so this static list does not keep dialogs, or the contexts they hold, from
     * being garbage collected.
     */
    private static List<WeakReference<ProgressDialog>> activeDialogs = new LinkedList<>();

    /**
     * A null context yields null without trying to build a dialog.
     */
    public static ProgressDialog showDefaultDialog(Context context) {
        if (context != null) {
            return showLoader(R.string.progress_default, context);
        } else {
            return null;
        }
    }

    /**
     * The message is a string resource id, and -1 selects the default text. If showing fails, the
     * result is a dialog that was never shown, or null if the constructor itself threw.
     */
    public static ProgressDialog showLoader(int message, Context context) {

        ProgressDialog progress = null;

        try {
            progress = new ProgressDialog(context);

            progress.setCancelable(false);

            progress.setIndeterminate(true);

            if (message == -1) {
                //Set default for -1
                message = R.string.progress_default;
            }

            String messageString = context.getResources().getString(message);

            progress.setMessage(messageString);

            // Show Progress Dialog
            progress.show();
            // Recorded only after show succeeds, so only dialogs that are on screen are tracked.
            activeDialogs.add(new WeakReference<>(progress));

        } catch (Exception e) {
            Log.e(TAG, "Cant add ProgressDialog to Window: " + e.getMessage(), e);
            Crashlytics.logException(e);
        }

        return progress;
    }

    /**
     * The value -1 and a null dialog both leave the message unchanged.
     */
    public static void updateMessage(ProgressDialog progressDialog, int message, Context context){
        if(message != -1 && progressDialog != null){
            String messageString = context.getResources().getString(message);
            progressDialog.setMessage(messageString);
        }
    }

    public static void hideDialog(ProgressDialog progressDialog) {

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Caught Exception on closing Dialog: " + e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Skips references whose dialog has been collected, because hideDialog ignores null.
     */
    public static void hideAllDialogs(){
        for(WeakReference<ProgressDialog> dialog:activeDialogs){
            hideDialog(dialog.get());
        }
    }
}
