/*
 * Static helpers that read and write typed key-value settings through the tray library's
 * AppPreferences, bound to the context from App.getinstance(). Every method builds a fresh
 * AppPreferences, so this class keeps no state of its own between calls. The typed getters take a
 * default that comes back when the key is absent, and the put overloads choose the stored type
 * from the static type of value.
 */
package com.dalrara.utils;

import com.dalrara.ui.App;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.ItemNotFoundException;

public class PreferenceBase {
    public final static String PREF_NAME="quick_chache_dalrara";
    public static int getInt(String key, int defaultvalue){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        return  appPreferences.getInt(key,defaultvalue);

    }

    public static void putInt(String key, int value){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.put(key,value);


    }

    public static float getFloat(String key, float defaultvalue){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        return  appPreferences.getFloat(key,defaultvalue);

    }

    public static void putFloat(String key, float value){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.put(key,value);


    }

    public static long getLong(String key, long defaultvalue){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        return  appPreferences.getLong(key,defaultvalue);

    }

    public static void putLong(String key, long value){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.put(key,value);


    }

    public static String getString(String key, String defaultvalue) {
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        return appPreferences.getString(key,defaultvalue);


    }

    public static void putString(String key, String value) {
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.put(key,value);


    }

    public static boolean getBoolean(String key, boolean defaultvalue) {
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        return appPreferences.getBoolean(key,defaultvalue);


    }

    public static void putBoolean(String key, boolean value) {
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.put(key,value);


    }

    /**
     * After removal, the typed getters return their default for this key and isBoolKeySet returns
     * false.
     */
    public static void removePref(String key){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        appPreferences.remove(key);

    }

    /**
     * Returns the stored boolean itself: a key stored as true gives true, while a key stored as
     * false and an absent key both give false, the absent case through the caught
     * ItemNotFoundException thrown by the single-argument getBoolean.
     */
    public static boolean isBoolKeySet(String key) {
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        boolean bvalue=false;
        try {
            bvalue = appPreferences.getBoolean(key);
        }catch (ItemNotFoundException e){

        }

        return bvalue;

    }

    public static void clearAll(){
        AppPreferences appPreferences= new AppPreferences(App.getinstance());
        // Removes all entries in this store, so every later get falls back to its supplied default
        // until keys are put again.
        appPreferences.clear();

    }

}
