/*
 * Static helpers that read device identity from Settings, the telephony service and Build, format
 * the current time, turn a throwable's stack trace into text and build the international number
 * from stored preferences. Every identity read goes through App.getinstance(), so the application
 * object must exist first. The three telephony getters share one service lookup and one
 * null-to-empty rule.
 */
package com.dalrara.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalrara.ui.App;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static String getDeviceId() {
        // Reads ANDROID_ID through the application's content resolver. Unlike the telephony ids
        // below, a null result is not mapped to an empty string here.
        return Settings.Secure.getString(App.getinstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static TelephonyManager telephony() {
        // The service is looked up anew on each call and is not cached.
        return (TelephonyManager) App.getinstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The telephony ids below come back as "" when the phone refuses them (no permission)
     * or has none (no SIM, no id).
     */
    public static String getImei() {
        try {
            // orEmpty folds a null id into the same empty string that the SecurityException branch
            // returns, so callers only test for one case.
            return orEmpty(telephony().getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi() {
        try {
            return orEmpty(telephony().getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getICCID() {
        try {
            return orEmpty(telephony().getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String orEmpty(String id) {
        return id == null ? "" : id;
    }

    public static String gettime() {
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter on each
        // call means no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static String getdate() {
        // Day first and minute precision, with the same locale rule as gettime.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date());
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole trace, causes included, into the in-memory writer. A
        // null t throws NullPointerException here.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        // Joins the release name and the SDK level as "Android <release> (API <level>)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The stored "+code" prefix followed by the number, e.g. "+39" and "3331234567" give
     * "+393331234567".
     */
    public static String getInternationNumber() {
        // When no prefix is stored, the getprofile default leaves just the phone number.
        return PreferenceUtil.getprofile("country_code_plus", "") + PreferenceUtil.getphoneNo();
    }

    public static boolean validint(String value) {
        // Only a string of one or more ASCII digits passes, so null, empty, a sign or spaces fail.
        // No length limit applies, so values beyond int range still pass.
        return value != null && value.matches("[0-9]+");
    }
}
