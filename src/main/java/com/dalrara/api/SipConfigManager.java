/*
 * Reads one boolean SIP setting through a fresh PreferencesProviderWrapper, giving the default
 * when the key is unset.
 */
package com.dalrara.api;

import android.content.Context;

import com.dalrara.utils.PreferencesProviderWrapper;

public class SipConfigManager {

    public static boolean getPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
        return new PreferencesProviderWrapper(context).getPreferenceBooleanValue(key, defaultValue);
    }
}
