/*
 * A thin typed front over PreferenceBase: each getter passes its default through and each setter
 * writes one key. The overload that runs follows the type of the default or value passed.
 */
package com.dalrara.utils;

/**
 * Profile values and flags of the app, kept in the store behind PreferenceBase.
 */
public class PreferenceUtil {

    /**
     * A key that was never set reads as the empty string.
     */
    public static String getprofile(String key) {
        return PreferenceBase.getString(key, "");
    }

    public static String getprofile(String key, String defaultvalue) {
        return PreferenceBase.getString(key, defaultvalue);
    }

    public static long getprofile(String key, long defaultvalue) {
        return PreferenceBase.getLong(key, defaultvalue);
    }

    /**
     * getprofile("mvno", 0) resolves to this overload because the literal 0 is an int; 0L would
     * reach the long one.
     */
    public static int getprofile(String key, int defaultvalue) {
        return PreferenceBase.getInt(key, defaultvalue);
    }

    public static void setprofile(String key, String value) {
        PreferenceBase.putString(key, value);
    }

    public static void setprofile(String key, long value) {
        PreferenceBase.putLong(key, value);
    }

    public static void setprofile(String key, int value) {
        PreferenceBase.putInt(key, value);
    }

    public static boolean getbool(String key, boolean defaultvalue) {
        return PreferenceBase.getBoolean(key, defaultvalue);
    }

    public static void setbool(String key, boolean value) {
        PreferenceBase.putBoolean(key, value);
    }

    public static void clear() {
        PreferenceBase.clearAll();
    }

    /**
     * Gives the empty string when no phone number was stored.
     */
    public static String getphoneNo() {
        return getprofile("phone_number", "");
    }
}
