/*
 * Wraps the default SharedPreferences for SIP settings. Typed getters and setters cover single
 * keys, and each setter commits at once. One check combines the active network's type with the
 * incoming-call flags that PrefsFast writes.
 */
package com.dalrara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * SIP settings of the app, kept in its default SharedPreferences.
 */
public class PreferencesProviderWrapper {

    private final Context context;
    private final SharedPreferences prefs;

    public PreferencesProviderWrapper(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getLogLevel() {
        return prefs.getInt("log_level", 1);
    }

    public void setPreferenceStringValue(String key, String value) {
        // commit writes to disk before it returns, so a read right after sees the value; the
        // calling thread waits meanwhile.
        prefs.edit().putString(key, value).commit();
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * True when the active network is Wi-Fi or mobile and the call profile (PrefsFast) lets
     * incoming calls in on that kind of network.
     */
    public boolean isValidConnectionForIncoming() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, or one that is not yet connected, incoming calls are not
        // allowed.
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return getPreferenceBooleanValue("use_wifi_in", false);
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            return getPreferenceBooleanValue("use_3g_in", false);
        }
        // Any other network type, such as ethernet, is refused.
        return false;
    }
}
