/*
 * Reads typed values from a JSONObject without throwing. Each getter tries the matching org.json
 * accessor and, on any exception, returns either a class-wide default or the caller's default. A
 * missing key, a value that can't be converted and a null obj all end in that catch.
 */
package com.dalrara.http;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSonHelper {

    public static final String DEFAULT_STRING = "";
    public static final int DEFAULT_INT = 0;
    public static final long DEFAULT_LONG = 0L;
    public static final boolean DEFAULT_BOOLEAN = false;

    /**
     * A numeric value comes back as its text, because getString converts it; for example, {"id":5}
     * gives "5".
     */
    public static String getString(JSONObject obj, String key) {
        String value = DEFAULT_STRING;
        try {
            value = obj.getString(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getString(JSONObject obj, String key, String defaultvalue) {
        String value = defaultvalue;
        try {
            value = obj.getString(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Like getInt, a numeric string such as "42" converts; non-numeric text returns 0, the same as
     * a missing key.
     */
    public static long getLong(JSONObject obj, String key) {
        long value = DEFAULT_LONG;
        try {
            value = obj.getLong(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static long getLong(JSONObject obj, String key, long defaultvalue) {
        long value = defaultvalue;
        try {
            value = obj.getLong(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * {"n":"12"} gives 12 and {"n":3.7} gives 3. Non-numeric text gives DEFAULT_INT, 0, the same
     * result as a missing key.
     */
    public static int getInt(JSONObject obj, String key) {
        int value = DEFAULT_INT;
        try {
            value = obj.getInt(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static int getInt(JSONObject obj, String key, int defaultvalue) {
        int value = defaultvalue;
        try {
            value = obj.getInt(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Accepts real booleans and the strings "true" or "false" in any case; anything else returns
     * the default.
     */
    public static boolean getBoolean(JSONObject obj, final String key) {
        boolean value = DEFAULT_BOOLEAN;
        try {
            value = obj.getBoolean(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static boolean getBoolean(JSONObject obj, final String key, boolean defaultvalue) {
        boolean value = defaultvalue;
        try {
            value = obj.getBoolean(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * A new empty array is made on each call, so a caller that adds to the fallback changes
     * nothing shared.
     */
    public static JSONArray getJSONArray(JSONObject obj, final String key) {
        JSONArray value = new JSONArray();
        try {
            value = obj.getJSONArray(key);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * The caller's default is returned as that same instance, which may be null.
     */
    public static JSONArray getJSONArray(JSONObject obj, final String key, JSONArray defaultvalue) {
        JSONArray value = defaultvalue;
        try {
            value = obj.getJSONArray(key);
        } catch (Exception e) {
        }
        return value;
    }

}
