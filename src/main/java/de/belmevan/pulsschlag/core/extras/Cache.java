/*
 * Static map from string keys to objects; both methods lock on the class, so puts and gets from
 * several threads see one consistent map. A second put under a key replaces the first, and get
 * returns null for an unknown key.
 */
package de.belmevan.pulsschlag.core.extras;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store for objects handed between screens by key (see CacheUtils).
 */
public class Cache {

    private static final Map<String, Object> objects = new HashMap<String, Object>();

    public static synchronized void put(String key, Object object) {
        objects.put(key, object);
    }

    public static synchronized Object get(String key) {
        return objects.get(key);
    }
}
