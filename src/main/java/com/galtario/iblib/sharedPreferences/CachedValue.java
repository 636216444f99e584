package com.galtario.iblib.sharedPreferences;

import android.content.SharedPreferences;

/**
 * One setting stored under a key of the shared preferences file and kept in memory after its
 * first read. The store is handed over once through initialize() before any value is built.
 * Supported types: String, Boolean, Integer, Long, Float and Double (a Double is stored as the
 * long holding its bits, as the store has no double type). Writes go to memory at once and to
 * disk in the background through apply().
 */
public class CachedValue<T> {

    private static SharedPreferences sp;

    private final String key;
    private final T defaultValue;
    private final Class<T> type;
    private T value;
    private boolean loaded = false;

    public static void initialize(SharedPreferences sharedPreferences) {
        sp = sharedPreferences;
    }

    public CachedValue(String key, T defaultValue, Class<T> type) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Reads the store on first use; a missing key gives the default.
     */
    public synchronized T getValue() {
        if (!loaded) {
            value = load();
            loaded = true;
        }
        return value;
    }

    /**
     * A null value removes the key, so the default is read back.
     */
    public synchronized void setValue(T newValue) {
        SharedPreferences.Editor editor = sp.edit();
        if (newValue == null) {
            editor.remove(key);
            value = defaultValue;
        } else {
            put(editor, newValue);
            value = newValue;
        }
        loaded = true;
        editor.apply();
    }

    /**
     * Removes the key from the store and returns the value to its default.
     */
    public synchronized void clear() {
        sp.edit().remove(key).apply();
        value = defaultValue;
        loaded = true;
    }

    private T load() {
        if (!sp.contains(key)) {
            return defaultValue;
        }
        Object stored;
        if (type == String.class) {
            stored = sp.getString(key, (String) defaultValue);
        } else if (type == Boolean.class) {
            stored = sp.getBoolean(key, defaultValue != null ? (Boolean) defaultValue : false);
        } else if (type == Integer.class) {
            stored = sp.getInt(key, defaultValue != null ? (Integer) defaultValue : 0);
        } else if (type == Long.class) {
            stored = sp.getLong(key, defaultValue != null ? (Long) defaultValue : 0L);
        } else if (type == Float.class) {
            stored = sp.getFloat(key, defaultValue != null ? (Float) defaultValue : 0f);
        } else if (type == Double.class) {
            stored = Double.longBitsToDouble(sp.getLong(key, defaultValue != null ? Double.doubleToRawLongBits((Double) defaultValue) : 0L));
        } else {
            throw new IllegalArgumentException("Unsupported type " + type.getName() + " for " + key);
        }
        return type.cast(stored);
    }

    private void put(SharedPreferences.Editor editor, T newValue) {
        if (type == String.class) {
            editor.putString(key, (String) newValue);
        } else if (type == Boolean.class) {
            editor.putBoolean(key, (Boolean) newValue);
        } else if (type == Integer.class) {
            editor.putInt(key, (Integer) newValue);
        } else if (type == Long.class) {
            editor.putLong(key, (Long) newValue);
        } else if (type == Float.class) {
            editor.putFloat(key, (Float) newValue);
        } else if (type == Double.class) {
            editor.putLong(key, Double.doubleToRawLongBits((Double) newValue));
        } else {
            throw new IllegalArgumentException("Unsupported type " + type.getName() + " for " + key);
        }
    }
}
