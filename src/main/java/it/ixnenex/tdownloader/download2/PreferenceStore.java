/*
 * Wraps one SharedPreferences file behind a generic get and a single put, which picks the typed
 * editor call from the runtime class of the value. Reads go through getAll, so a stored number can
 * come back as Long or Integer whichever way it was written.
 */
package it.ixnenex.tdownloader.download2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values kept in the named SharedPreferences file (the system keeps one per name, so every
 * store of a name sees the same values); usable from any thread. A missing key reads as the given
 * default, or without one as false, 0 or null (for a String).
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    private PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferenceStore getInstance(Context context, String name) {
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public <T> T get(String key, Class<T> type) {
        // The default comes from typeDefault: get("count", Integer.class) on a missing key gives
        // 0, and String or any other class gives null.
        return get(key, type, type.cast(typeDefault(type)));
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        // getAll is used instead of the typed getters so that the stored value keeps its own
        // class, which the Number conversions below need.
        Object value = preferences.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        // Converts any stored number: an int 7 read as Long gives 7L, and a long read as Integer
        // keeps only its low 32 bits.
        if (value instanceof Number && type == Long.class) {
            return type.cast(((Number) value).longValue());
        }
        if (value instanceof Number && type == Integer.class) {
            return type.cast(((Number) value).intValue());
        }
        // Any other mismatch, such as a String read as Boolean, makes type.cast throw
        // ClassCastException.
        return type.cast(value);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // null removes the key, so a later get returns the default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other classes are stored as their toString text: a Double 1.5 becomes "1.5" and
            // reads back only as String.
            editor.putString(key, value.toString());
        }
        // apply updates the values in memory at once and writes them to disk in the background.
        editor.apply();
    }

    private static Object typeDefault(Class<?> type) {
        if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Long.class) {
            return 0L;
        } else if (type == Float.class) {
            return 0f;
        }
        return null;
    }
}
