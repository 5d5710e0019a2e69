package com.dalrara.utils;

/**
 * Front of android.util.Log that drops what is above the set level (1 errors ... 5 verbose).
 */
public class Log {

    private static int logLevel = 1;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel >= 5) {
            android.util.Log.v(tag, msg);
        }
    }
}
