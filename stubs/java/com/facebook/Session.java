// Stand-in for the Facebook SDK 3 Session (sign-in service, not reachable here): opening a
// session opens it at once, without a login dialog. Its access token is the setting read at
// opening time from the system property "facebook.accessToken" (default "local-facebook-token").
// The token cache lasts as long as the process: a session created or restored from cache after
// a token was opened gets that token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    private static final String TAG = "FacebookSession";
    private static final String ACCESS_TOKEN_PROPERTY = "facebook.accessToken";
    private static final String DEFAULT_ACCESS_TOKEN = "local-facebook-token";

    private static final String KEY_STATE = "com.facebook.Session.state";
    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

    private static Session activeSession;
    /** Token and permissions of the last opened session of this process, null after closing. */
    private static String cachedToken;
    private static List<String> cachedPermissions = new ArrayList<String>();

    private SessionState state;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();
    /** Callbacks of resumed UiLifecycleHelpers, told about every change of this session. */
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();

    public Session(Context context) {
        if (cachedToken != null) {
            state = SessionState.CREATED_TOKEN_LOADED;
            accessToken = cachedToken;
            permissions.addAll(cachedPermissions);
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored and a session is always opened and returned, while the SDK, given
     * false and no cached token, opens nothing and returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /** Returns the opened active session when a token is cached, else null. */
    public static Session openActiveSessionFromCache(Context context) {
        if (cachedToken == null) {
            return null;
        }
        Session session = new Session(context);
        setActiveSession(session);
        session.open(SessionState.OPENED, cachedToken, null);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(KEY_STATE, session.state.name());
            bundle.putString(KEY_TOKEN, session.accessToken);
            bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
        }
    }

    /** Returns the session saveSession wrote into the bundle, or null when it holds none. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(KEY_STATE) == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
        session.accessToken = bundle.getString(KEY_TOKEN);
        session.permissions = new ArrayList<String>(bundle.getStringArrayList(KEY_PERMISSIONS));
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    /**
     * Only CLOSED counts here, while in the SDK CLOSED_LOGIN_FAILED is closed too.
     */
    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void openForRead(OpenRequest request) {
        open(SessionState.OPENED, System.getProperty(ACCESS_TOKEN_PROPERTY, DEFAULT_ACCESS_TOKEN), request);
    }

    public void openForPublish(OpenRequest request) {
        open(SessionState.OPENED, System.getProperty(ACCESS_TOKEN_PROPERTY, DEFAULT_ACCESS_TOKEN), request);
    }

    /**
     * Makes no check that the session is open, unlike the SDK, which throws
     * UnsupportedOperationException for a session that is not.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        open(SessionState.OPENED_TOKEN_UPDATED, accessToken, request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        open(SessionState.OPENED_TOKEN_UPDATED, accessToken, request);
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        permissions.clear();
        cachedToken = null;
        cachedPermissions.clear();
        notifyCallbacks(null);
    }

    private void open(SessionState newState, String token, Request request) {
        if (request != null) {
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        state = newState;
        accessToken = token;
        cachedToken = token;
        cachedPermissions = new ArrayList<String>(permissions);
        Log.v(TAG, "Session " + state + " with permissions " + permissions);
        notifyCallbacks(request != null ? request.callback : null);
    }

    private void notifyCallbacks(StatusCallback requestCallback) {
        Set<StatusCallback> toCall = new LinkedHashSet<StatusCallback>();
        if (requestCallback != null) {
            toCall.add(requestCallback);
        }
        toCall.addAll(callbacks);
        for (StatusCallback callback : toCall) {
            // Callbacks run at once on the caller's thread, while the SDK posts them through a
            // handler.
            callback.call(this, state, null);
        }
    }

    void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What an open or permission request carries; the stand-in keeps permissions and callback. */
    static class Request {
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;
    }

    public static class OpenRequest extends Request {
        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = new ArrayList<String>(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Audience and login behaviour are ignored; the SDK applies them to the login.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest extends Request {
        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = new ArrayList<String>(Arrays.asList(permissions));
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }
    }
}
