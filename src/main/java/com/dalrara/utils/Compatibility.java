package com.dalrara.utils;

import android.os.Build;

public class Compatibility {

    public static final String CODECS_PRIORITY = "codecs_priority";

    public static boolean isCompatible(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * Writes the codec order the stored "lowband" asks for: with 1 the low-bandwidth codecs of the
     * plugins (G729, SILK) come first.
     */
    public static void updateCodePrefrences(PreferencesProviderWrapper prefWrapper) {
        int lowband = PreferenceUtil.getprofile("lowband", 0);
        prefWrapper.setPreferenceStringValue(CODECS_PRIORITY,
                lowband == 1 ? "G729,SILK,PCMU,PCMA" : "PCMU,PCMA,G729,SILK");
    }
}
