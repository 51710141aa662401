/*
 * Keeps the app's persistent state in one private SharedPreferences file: the login credentials
 * and token, the upload and device tokens, the push toggles, the intro flag and the logged-in user
 * as JSON. initialize stores the application context and clears the cached General and User.
 * general() opens the preferences lazily and throws if initialize has not run, and me() and
 * setMe() go through it, so every accessor needs initialize first. Login, logout and device-token
 * changes also call HttpClient, so the server-side device registration follows the local login
 * state. All writes use apply, which updates the in-memory values at once and writes to disk
 * asynchronously.
 */
package de.belmevan.pulsschlag.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.util.JsonUtils;

/**
 * The stored state of the app (SharedPreferences): the login, the tokens, the push settings and
 * the logged-in user, which is kept as JSON. initialize must run first (CoreApplication).
 */
public class Preferences {

    /**
     * Used only by the log call in setDeviceToken.
     */
    private static final String TAG = "Preferences.class";
    /**
     * The name of the preferences file; changing it leaves every value stored so far behind in the
     * old file.
     */
    private static final String NAME = "pulsschlag";

    /**
     * These strings are the stored key names; renaming one makes the value already stored under
     * the old name unreachable, and its getter falls back to its default.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FACEBOOK = "loggedInWithFacebook";
    private static final String KEY_UPLOAD_TOKEN = "uploadToken";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private static final String KEY_INTRO = "introAvailable";
    private static final String KEY_ME = "me";
    private static final String KEY_LIKES_ON_POSTS = "notificationsForLikesOnPosts";
    private static final String KEY_LIKES_ON_IMAGES = "notificationsForLikesOnImages";
    private static final String KEY_COMMENTS = "notificationsForComments";
    private static final String KEY_FOLLOWER = "notificationsForFollower";
    private static final String KEY_LOTTERY = "notificationsForLottery";

    /**
     * Holds the application context rather than the caller's, so this static field does not keep
     * an Activity alive.
     */
    private static Context ctx;
    /**
     * Created on the first general() call and reset to null by initialize.
     */
    private static General general;
    /**
     * Cache of the parsed KEY_ME JSON; null means either not read yet or nothing stored, so me()
     * reads the preferences again on every call while no user is stored.
     */
    private static User me;

    /**
     * Keeps the application context; a new call starts over with the preferences of that context.
     */
    public static void initialize(Context ctx) {
        Preferences.ctx = ctx.getApplicationContext();
        // Clearing both caches makes the next general() and me() read from the preferences of the
        // new context instead of returning objects built from the old one.
        general = null;
        me = null;
    }

    /**
     * Synchronized so that two threads calling it first cannot each create a General; fails with
     * IllegalArgumentException until initialize has run.
     */
    public static synchronized General general() {
        if (ctx == null) {
            throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
        }
        if (general == null) {
            general = new General(ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE));
        }
        return general;
    }

    /**
     * The logged-in user as last stored by setMe, or null.
     */
    public static synchronized User me() {
        // Parses only on a cache miss; when the key is absent, me stays null and null is returned.
        if (me == null) {
            String json = general().preferences.getString(KEY_ME, null);
            if (json != null) {
                me = JsonUtils.parse(json, User.class);
            }
        }
        return me;
    }

    /**
     * The cache is set before the write, so me() returns the new user at once. A null user removes
     * the key instead of storing JSON for null, so me() then returns null.
     */
    public static synchronized void setMe(User user) {
        me = user;
        SharedPreferences.Editor editor = general().preferences.edit();
        if (user == null) {
            editor.remove(KEY_ME);
        } else {
            editor.putString(KEY_ME, JsonUtils.serializeObject(user));
        }
        editor.apply();
    }

    public static class General {

        private final SharedPreferences preferences;

        private General(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /* ---------- Login ---------- */

        public void loginWithEmailAndPassword(String email, String password, String token) {
            // One editor holds all four values and applies them together, so the token and the
            // Facebook flag never disagree within this login.
            preferences.edit()
                    .putString(KEY_EMAIL, email)
                    .putString(KEY_PASSWORD, password)
                    .putString(KEY_TOKEN, token)
                    .putBoolean(KEY_FACEBOOK, false)
                    .apply();
            // Runs after apply has updated the in-memory values, so getToken() and isLoggedIn()
            // already reflect the new login here.
            registerStoredDeviceToken();
        }

        public void loginWithFacebook(String token) {
            // Removes the email and password of an earlier email login so they do not remain
            // stored beside the Facebook token.
            preferences.edit()
                    .remove(KEY_EMAIL)
                    .remove(KEY_PASSWORD)
                    .putString(KEY_TOKEN, token)
                    .putBoolean(KEY_FACEBOOK, true)
                    .apply();
            registerStoredDeviceToken();
        }

        /** A push registration id stored before this login now reaches the server for this user. */
        private void registerStoredDeviceToken() {
            // Only a device token that was stored before the login is registered here; a token
            // that arrives later is registered by setDeviceToken, which checks isLoggedIn itself.
            if (!Strings.isNullOrEmpty(getDeviceToken())) {
                HttpClient.shared().registerDeviceToken();
            }
        }

        public boolean isLoggedIn() {
            // Logged in means a non-empty token; the Facebook flag alone does not count.
            return !Strings.isNullOrEmpty(getToken());
        }

        public boolean isLoggedInWithFacebook() {
            return preferences.getBoolean(KEY_FACEBOOK, false);
        }

        public String getEmail() {
            return preferences.getString(KEY_EMAIL, null);
        }

        public String getPassword() {
            return preferences.getString(KEY_PASSWORD, null);
        }

        public String getToken() {
            return preferences.getString(KEY_TOKEN, null);
        }

        /**
         * Deletes the device token on the server, closes a Facebook session and forgets the login,
         * the upload token and the logged-in user. The device token itself stays on the device.
         */
        public void logout() {
            // The server delete is requested before KEY_TOKEN is removed below, while isLoggedIn()
            // still returns true; moving it after the removal would skip the delete.
            if (isLoggedIn() && !Strings.isNullOrEmpty(getDeviceToken())) {
                HttpClient.shared().deleteDeviceToken(null);
            }

            // Closes any active Facebook session, whichever way the user logged in.
            Session session = Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
            }

            // The device token, the intro flag and the push settings are kept, so a later login
            // can register the same device token again.
            preferences.edit()
                    .remove(KEY_EMAIL)
                    .remove(KEY_PASSWORD)
                    .remove(KEY_TOKEN)
                    .remove(KEY_FACEBOOK)
                    .remove(KEY_UPLOAD_TOKEN)
                    .apply();
            // Clears both the cached user and the stored JSON.
            setMe(null);
        }

        /* ---------- Tokens ---------- */

        public String getUploadToken() {
            return preferences.getString(KEY_UPLOAD_TOKEN, null);
        }

        public void setUploadToken(String uploadToken) {
            preferences.edit().putString(KEY_UPLOAD_TOKEN, uploadToken).apply();
        }

        public String getDeviceToken() {
            return preferences.getString(KEY_DEVICE_TOKEN, null);
        }

        /**
         * Stores the push registration id. While logged in, a new id is registered on the server;
         * null deletes the old one there (before it is forgotten here).
         */
        public void setDeviceToken(String deviceToken) {
            // On null, the server delete runs while the old token is still stored, because the
            // check reads getDeviceToken(); only after that is the key removed locally.
            if (deviceToken == null) {
                if (isLoggedIn() && !Strings.isNullOrEmpty(getDeviceToken())) {
                    HttpClient.shared().deleteDeviceToken(null);
                }
                preferences.edit().remove(KEY_DEVICE_TOKEN).apply();
            } else {
                // Stored before registering, so the stored value is already the new token when
                // registerDeviceToken is called.
                preferences.edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
                if (isLoggedIn()) {
                    Log.v(TAG, "Register device token for the logged-in user");
                    HttpClient.shared().registerDeviceToken();
                }
            }
        }

        /* ---------- Push settings (all on by default) ---------- */

        public boolean isNotificationsForLikesOnPosts() {
            // Missing keys read as true, so every push type is on until it is switched off.
            return preferences.getBoolean(KEY_LIKES_ON_POSTS, true);
        }

        public void setNotificationsForLikesOnPosts(boolean value) {
            preferences.edit().putBoolean(KEY_LIKES_ON_POSTS, value).apply();
        }

        public boolean isNotificationsForLikesOnImages() {
            return preferences.getBoolean(KEY_LIKES_ON_IMAGES, true);
        }

        public void setNotificationsForLikesOnImages(boolean value) {
            preferences.edit().putBoolean(KEY_LIKES_ON_IMAGES, value).apply();
        }

        public boolean isNotificationsForComments() {
            return preferences.getBoolean(KEY_COMMENTS, true);
        }

        public void setNotificationsForComments(boolean value) {
            preferences.edit().putBoolean(KEY_COMMENTS, value).apply();
        }

        public boolean isNotificationsForFollower() {
            return preferences.getBoolean(KEY_FOLLOWER, true);
        }

        public void setNotificationsForFollower(boolean value) {
            preferences.edit().putBoolean(KEY_FOLLOWER, value).apply();
        }

        public boolean isNotificationsForLottery() {
            return preferences.getBoolean(KEY_LOTTERY, true);
        }

        public void setNotificationsForLottery(boolean value) {
            preferences.edit().putBoolean(KEY_LOTTERY, value).apply();
        }

        /* ---------- Intro ---------- */

        public boolean isIntroAvailable() {
            // True until setIntroAvailable(false) is stored.
            return preferences.getBoolean(KEY_INTRO, true);
        }

        public void setIntroAvailable(boolean introAvailable) {
            preferences.edit().putBoolean(KEY_INTRO, introAvailable).apply();
        }
    }
}
