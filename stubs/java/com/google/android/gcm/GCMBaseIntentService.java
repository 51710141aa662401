// Stand-in for the GCM client library's GCMBaseIntentService (Google Cloud Messaging, a push
// service not reachable here): an IntentService that hands REGISTRATION intents (from the
// stand-in GCMRegistrar) to onRegistered, onUnregistered or onError, and RECEIVE intents (a push
// message) to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Never called by the stand-in: it loses no messages. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** Never called by the stand-in: it has no recoverable errors. True asks for a retry. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            // Every error goes straight to onError here; the library first offers
            // SERVICE_NOT_AVAILABLE to onRecoverableError and retries.
            if (intent.getStringExtra(EXTRA_ERROR) != null) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE reaches onMessage here; in the library a deleted_messages type goes to
            // onDeletedMessages instead.
            onMessage(context, intent);
        }
    }
}
