/*
 * Runs request cancellation on an AsyncTask background thread, not on the calling thread.
 */
package de.belmevan.pulsschlag.util;

import android.os.AsyncTask;

import com.loopj.android.http.RequestHandle;

public class HttpUtils {

    /**
     * Cancels requests off the main thread (cancelling may block on the connection).
     */
    public static class AsyncCancelRequestTask extends AsyncTask<RequestHandle, Void, Void> {

        @Override
        protected Void doInBackground(RequestHandle... handles) {
            // Null handles are skipped, so callers may pass handles that were never created;
            // cancel(true) may interrupt requests in flight.
            for (RequestHandle handle : handles) {
                if (handle != null) {
                    handle.cancel(true);
                }
            }
            return null;
        }
    }
}
