/*
 * Wraps one shared Jackson mapper for reading, updating and writing domain objects, and reads
 * single values from org.json objects. No method throws; each logs the failure and returns a
 * fallback. That fallback is null for parse and serializeObject, an empty list for parseAsList,
 * the passed instance for updateObject, and the given default for getValue.
 */
package de.belmevan.pulsschlag.util;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JSON of the API, read and written with one Jackson mapper: the domain classes map their fields
 * (getters are not read, so computed values stay out), unknown names are skipped, and dates go
 * over the wire as seconds since the epoch.
 */
public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Built once during class initialization; every setting is applied in createMapper before the
     * field is assigned, so all callers share one fully configured mapper.
     */
    private static final ObjectMapper mapper = createMapper();

    private static ObjectMapper createMapper() {
        SimpleModule dates = new SimpleModule();
        dates.addSerializer(Date.class, new JsonSerializer<Date>() {
            @Override
            public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                // Milliseconds become whole seconds by integer division: a getTime of 1234567
                // writes 1234, and -1500 writes -1 because division truncates toward zero.
                generator.writeNumber(value.getTime() / 1000L);
            }
        });
        dates.addDeserializer(Date.class, new UnixTimestampDeserializer());

        ObjectMapper result = new ObjectMapper();
        result.registerModule(dates);
        // Fields of any visibility are mapped, private ones included, while getters and is-getters
        // are ignored.
        result.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        result.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        result.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        result.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A class with no mapped fields is written as {} instead of failing.
        result.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return result;
    }

    /**
     * The object the JSON describes, or null when it cannot be read.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cant parse " + clazz.getSimpleName() + ": " + json, e);
            return null;
        }
    }

    /**
     * The objects of a JSON array; an empty list when it cannot be read.
     */
    public static <T> List<T> parseAsList(String json, Class<T> clazz) {
        try {
            List<T> result = mapper.readValue(json,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
            // The JSON text null reads as a null list, which becomes an empty list, so callers
            // never get null.
            return result != null ? result : new ArrayList<T>();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cant parse list of " + clazz.getSimpleName() + ": " + json, e);
            return new ArrayList<T>();
        }
    }

    /**
     * Sets the values the JSON names on the given object; the others stay.
     */
    public static <T> T updateObject(T object, String json) {
        try {
            // Reads into the passed instance; on failure, fields read before the error keep their
            // new values and the same instance is returned.
            return mapper.readerForUpdating(object).readValue(json);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cant update " + object.getClass().getSimpleName() + " with " + json, e);
            return object;
        }
    }

    public static String serializeObject(Object object) {
        try {
            // Jackson's processing errors are IOExceptions; any such failure returns null.
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            Log.e(TAG, "Cant serialize " + object, e);
            return null;
        }
    }

    /**
     * The value under the key in the type of the default (numbers, booleans as true/false or
     * 1/0, text); the default when the key is missing, null or of another kind.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(JSONObject jsonObject, String key, T defaultValue) {
        // has() and isNull() together send both a missing key and an explicit JSON null to the
        // default.
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return defaultValue;
        }
        Object value = jsonObject.opt(key);
        try {
            if (defaultValue instanceof Integer) {
                // Numbers are narrowed: 3.9 gives 3 and the text "42" gives 42, while "4.5" throws
                // and falls to the default below.
                return (T) Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString()));
            } else if (defaultValue instanceof Boolean) {
                if (value instanceof Boolean) {
                    return (T) value;
                }
                String text = value.toString();
                // Only "1" and "true" in any case count as true: "TRUE" gives true, while "yes",
                // "0" and the number 1.0 (text "1.0") give false.
                return (T) Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
            } else if (defaultValue instanceof String) {
                // Any kind of value becomes its text, so the number 5 gives "5".
                return (T) value.toString();
            }
            // With another type of default, or a null one, the raw value comes back under an
            // unchecked cast; a kind mismatch only shows where the caller uses it.
            return (T) value;
        } catch (RuntimeException e) {
            Log.w(TAG, "Value of " + key + " has an unexpected kind: " + value);
            return defaultValue;
        }
    }
}
