/*
 * Stores an object in the shared Cache and returns a Bundle carrying only its key under
 * "KEY_FOR_CACHED_VALUE", so the object can travel with an Intent without being serialized.
 * getObjectFromCache reads that key back out and looks the object up.
 */
package de.belmevan.pulsschlag.util;

import android.os.Bundle;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.extras.Cache;

public class CacheUtils {
	public static Bundle addObjectToCache(long cacheKey, Object object) {
		return addObjectToCache(cacheKey, object, null);
	}

	public static Bundle addObjectToCache(long cacheKey, Object object,
			String prefix) {
		return addObjectToCache(cacheKey, object, null, prefix);
	}

	public static Bundle addObjectToCache(String cacheKey, Object object,
			Bundle bundle, String prefix) {
		// The key is the class's simple name, then cacheKey, then prefix (null becomes empty),
		// e.g. a User with 7 and prefix "a" gives "User7a". A reused bundle keeps only the latest
		// key.
		String key = object.getClass().getSimpleName() + cacheKey
				+ Strings.nullToEmpty(prefix);
		Cache.put(key, object);
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString("KEY_FOR_CACHED_VALUE", key);
		return bundle;
	}

	public static Bundle addObjectToCache(long cacheKey, Object object,
			Bundle bundle, String prefix) {
		String key = object.getClass().getSimpleName() + cacheKey
				+ Strings.nullToEmpty(prefix);
		Cache.put(key, object);
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString("KEY_FOR_CACHED_VALUE", key);
		return bundle;
	}

	/**
	 * clazz only fixes T; the unchecked cast means a wrong type fails at the caller's assignment.
	 */
	public static <T> T getObjectFromCache(Bundle bundle, Class<T> clazz) {
		String key = bundle.getString("KEY_FOR_CACHED_VALUE");
		@SuppressWarnings("unchecked")
		T object = (T) Cache.get(key);
		return object;
	}
}
