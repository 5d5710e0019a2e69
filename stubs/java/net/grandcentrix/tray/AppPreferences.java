/*
 * Stand-in for the Tray library's AppPreferences (net.grandcentrix.tray is not served by the
 * registries here): a small working store backed by SharedPreferences, with only the members that
 * PreferenceBase calls. Values are kept as text, as Tray keeps them, and read back in the asked type.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

public class AppPreferences {

    private final SharedPreferences store;

    public AppPreferences(Context context) {
        store = context.getSharedPreferences(context.getPackageName() + "_tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        store.edit().putString(key, value).commit();
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(store.getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(store.getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return Float.parseFloat(store.getString(key, null));
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean getBoolean(String key) throws ItemNotFoundException {
        String value = store.getString(key, null);
        if (value == null) {
            throw new ItemNotFoundException(key);
        }
        return Boolean.parseBoolean(value);
    }

    public void remove(String key) {
        store.edit().remove(key).commit();
    }

    public void clear() {
        store.edit().clear().commit();
    }
}
