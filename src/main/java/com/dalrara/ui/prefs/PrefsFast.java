package com.dalrara.ui.prefs;

import android.content.Context;

import com.dalrara.utils.PreferencesProviderWrapper;

/**
 * The call profiles: on which networks SIP takes incoming and outgoing calls.
 */
public class PrefsFast {

    /** SIP for outgoing calls only. */
    public static void outgoingprofile(Context context) {
        setprofile(context, false);
    }

    /** SIP for incoming and outgoing calls. */
    public static void alwaysprofile(Context context) {
        setprofile(context, true);
    }

    private static void setprofile(Context context, boolean incoming) {
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
        prefs.setPreferenceBooleanValue("use_wifi_in", incoming);
        prefs.setPreferenceBooleanValue("use_3g_in", incoming);
        prefs.setPreferenceBooleanValue("use_wifi_out", true);
        prefs.setPreferenceBooleanValue("use_3g_out", true);
    }
}
