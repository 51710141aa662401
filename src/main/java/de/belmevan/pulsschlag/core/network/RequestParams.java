/*
 * Builds the parameter set for API requests on top of the loopj request parameters. Builder() adds
 * the session and shared-secret values first. The add…Filter and addSorting methods then collect
 * criteria in a private map. serialize() turns that map into one "filter" parameter. Filters must
 * be added before serialize(), because any added after it are not in the string already stored.
 */
package de.belmevan.pulsschlag.core.network;

import android.util.Log;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestParams extends com.loopj.android.http.RequestParams {

    private final static String TAG = "RequestParams.class";

    /**
     * Filter entries keyed by the server's names, with mixed value types: Integer, String,
     * String[], a nested Map and Double. Each put replaces an earlier value for the same key, so
     * calling one filter method twice keeps only the last value.
     */
    private Map<String, Object> filterMap = new HashMap<String, Object>();

    /**
     * A static factory rather than a builder class. "stk" is added only when the stored token is
     * non-null and non-empty, so requests without a token go out without it. "ak" is added on
     * every call.
     */
    public static RequestParams Builder() {
        RequestParams result = new RequestParams();

        if (!Strings.isNullOrEmpty(Preferences.general().getToken())) {
            result.add("stk", Preferences.general().getToken());
        }
        result.add("ak", Definitions.api().getSharedSecret());

        return result;
    }

    /**
     * Copies each entry as a top-level parameter, not into the filter map. A null map throws
     * NullPointerException when entrySet() is called.
     */
    public RequestParams addParamMap(Map<String, String> paramMap) {
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            add(param.getKey(), param.getValue());
        }
        return this;
    }

    public RequestParams addUploadToken() {
        add("utk", Preferences.general().getUploadToken());
        return this;
    }

    /**
     * Both values are boxed as Integers; for example, (20, 10) puts "offset"=20 and "limit"=10
     * into the serialized filter.
     */
    public RequestParams addOffsetAndLimitFilter(int offset, int limit) {
        filterMap.put("offset", offset);
        filterMap.put("limit", limit);

        return this;
    }

    public RequestParams addQueryFilter(String query) {
        filterMap.put("by_name_search", query);

        return this;
    }

    /**
     * Prefers the normalized form and falls back to the name only when the normalized form is
     * null. A null tag leaves the filter map unchanged.
     */
    public RequestParams addTagFilter(Tag tag) {
        if (tag != null) {
            filterMap.put("by_tag", tag.getNormalized() != null ? tag.getNormalized() : tag.getName());
        }
        return this;
    }

    public RequestParams addRealmFilter(Realm realm) {
        if (realm != null) {
            // The single realm id is wrapped in a one-element array, so "by_realm" is serialized
            // as a list even for one realm.
            String[] ids = new String[] { realm.getId().toString() };
            filterMap.put("by_realm", ids);
        }
        return this;
    }

    /**
     * Coordinates are nested under "by_coord" with the keys "lat" and "long".
     */
    public RequestParams addLocationFilter(Double lat, Double lng) {
        Map<String, Double> locationMap = new HashMap<String, Double>();
        locationMap.put("lat", lat);
        locationMap.put("long", lng);

        filterMap.put("by_coord", locationMap);
        return this;
    }

    public RequestParams addDistanceFilter(Double distance) {
        filterMap.put("max_distance", distance);
        return this;
    }

    public RequestParams addNotificationReadTypeFilter(NotificationReadType notificationReadType) {
        // Switching on a null enum throws NullPointerException. Any value other than READ or
        // UNREAD adds nothing and keeps an earlier "by_notification_type".
        switch (notificationReadType) {
            case READ:
                filterMap.put("by_notification_type", "read");
                break;
            case UNREAD:
                filterMap.put("by_notification_type", "unread");
                break;
            default:
                break;
        }
        return this;
    }

    public RequestParams addSorting(SortType sortType) {
        // POPULAR maps to "visits". The default branch also yields "date", so any other enum value
        // sorts by date. A null sortType throws NullPointerException.
        switch (sortType) {
            case COMMENTS:
                filterMap.put("sort_by", "comments");
                break;
            case DATE:
                filterMap.put("sort_by", "date");
                break;
            case POPULAR:
                filterMap.put("sort_by", "visits");
                break;
            default:
                filterMap.put("sort_by", "date");
                break;
        }
        return this;
    }

    public RequestParams serialize() {
        // Adds "filter" even when no filter was set, serializing the empty map.
        String filter = JsonUtils.serializeObject(filterMap);
        this.add("filter", filter);

        Log.d(TAG, "Serialized Filter is " + filter);

        return this;
    }

    /**
     * Encodes booleans as "1" or "0" so they pass through the inherited string add.
     */
    public void add(String key, boolean value) {
        super.add(key, value ? "1" : "0");
    }

}
