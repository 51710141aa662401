// Stand-in for the Advantage ad SDK's ad view (an ad service, not reachable here): there is never
// an ad to serve, so loading reports, on the main thread, a finished load without an ad
// (LOAD_WITHOUT_AD) to the EventHandler, and the view stays empty.
package com.digitalsunray.advantage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.digitalsunray.advantage.util.ENUM;

public class Advantage extends FrameLayout {
    private static final String TAG = "Advantage";

    private EventHandler eventHandler;

    public Advantage(Context context) {
        super(context);
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void loadAd() {
        Log.v(TAG, "No ad to serve");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.adLoaded(ENUM.LOADING_STATUS.LOAD_WITHOUT_AD);
                }
            }
        });
    }

    /** There is never an ad shown, so there is nothing to close. */
    public void closeCurrentAd() {
    }
}
