/*
 * Shared compile-time constants: layout sizes, a location-update limit, keys for intent and bundle
 * extras, a cache key, and numeric outcome codes for Facebook-based API calls.
 */
package de.belmevan.pulsschlag.core.config;

public class Defaults {

    /**
     * Height of the ad area in density-independent pixels.
     */
    public static final int ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP = 50;
    public static final int NAVIGATION_BAR_HEIGHT = 44;
    public static final int ACTION_BUTTON_HEIGHT = 22;
    public static final int MENU_BUTTON_HEIGHT = 50;
    public static final int MAXIMUM_LOCATION_UPDATE_DURATION = 5000;


    // TODO BUNDLE

    public static final String BUNDLE_IS_NOTIFICATION = "is_notification";
    /**
     * These values are the literal keys under which extras are written and read. Changing one
     * breaks reading data stored under the old key, and PulsschlagActivity reads "is_notification"
     * as a literal rather than through this class.
     */
    public static final String BUNDLE_TARGET_ID = "bundle_target_id";
    public static final String BUNDLE_TARGET_TYPE = "bundle_target_type";
    public static final String BUNDLE_DATA = "data";
    public static final String BUNDLE_CONTENT = "content";
    public static final String BUNDLE_IMAGE = "image";
    public static final String BUNDLE_IMAGE_PICKER_LIMIT = "image_picker_limit";
    public static final String BUNDLE_DOCUMENT = "document";
    public static final String BUNDLE_LOTTERY = "lottery";
    public static final String BUNDLE_BADGE = "bundle_badge";
    public static final String BUNDLE_SELECTED_MENU_ITEM = "selected_menu_item";


    // TODO CACHE
    public static final String CACHE_KEY = "KEY_FOR_CACHED_VALUE";

    // TODO Extras
    public static final String EXTRAS_NOTIFICATION_KEY = "notification_key";
    public static final String EXTRAS_BACKGROUND_KEY = "background_key";

    // TODO Facebook
    public static final int API_FB_SESSION_NOT_OPEN = 999;
    /**
     * These outcome codes are 999, then consecutive codes from 1000 to 1005, then 1102. Code that
     * compares against them depends on the exact numbers.
     */
    public static final int API_FB_INVALID_ACCESSTOKEN = 1000;
    public static final int API_FB_ACCOUNT_MISMATCH = 1001;
    public static final int API_FB_ACCOUNT_NOT_VERIFIED = 1002;
    public static final int API_FB_USER_NOT_FOUND = 1003;
    public static final int API_FB_USER_RECORD_FOUND = 1004;
    public static final int API_FB_INSUFFICIENT_DATA = 1005;
    public static final int API_FB_USER_NOT_ACTIVE = 1102;

}
