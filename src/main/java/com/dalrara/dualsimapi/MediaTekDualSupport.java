/*
 * Reads per-slot telephony values through reflection on a vendor TelephonyManagerEx class. Each
 * public getter names one of that class's methods and hands it to one of three helpers by return
 * type. The helper loads the class, gets an instance from its static getDefault, and invokes the
 * named method with the slot index. Any failure along the way is swallowed and becomes a fallback
 * value: "" for strings, -1 for ints, false for booleans. isDualMode first tries a static field on
 * MEDIATEK_CLASS and falls back to whether TelephonyManagerEx can be loaded.
 */
package com.dalrara.dualsimapi;

import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MediaTekDualSupport {

    public static String MEDIATEK_CLASS = "android.os.BuildExt";
    public static String MEDIATEK_CLASS_1 = "com.mediatek.telephony.TelephonyManagerEx";
    public static String FIELD = "android.os.BuildExt";
    public static String DEFAULT_METHOD = "getDefault";

    public static boolean isDualMode() throws ReflectHiddenFuncException {

        boolean dualmode = false;
        try {
            // f.get(null) reads the field as a static one. A missing class or field, an access
            // failure, or a null value unboxed to boolean all land in the catch below.
            Class<?> midiaTek = Class.forName(MEDIATEK_CLASS);
            Field f = midiaTek.getDeclaredField(FIELD);
            f.setAccessible(true);
            dualmode = (Boolean) f.get(null);
        } catch (Exception e) {
            // Fallback: the mere presence of TelephonyManagerEx is taken as dual mode.
            try {
                Class.forName(MEDIATEK_CLASS_1);
                dualmode = true;
            } catch (ClassNotFoundException e1) {
                dualmode = false;
            }
        }
        return dualmode;
    }

    /**
     * Every call repeats the whole lookup: load TelephonyManagerEx, take an instance from its
     * static no-argument getDefault, then invoke the named method, which must take one int.
     * getDeclaredMethod finds only methods declared on that class itself, not inherited ones. A
     * null result from the target comes back as null rather than as the "" default.
     */
    private static String stringmethode(String methodeName, int cardIndex) {
        String value = "";
        try {
            Class<?> midiaTek = Class.forName(MEDIATEK_CLASS_1);
            Method m = midiaTek.getDeclaredMethod(DEFAULT_METHOD);
            m.setAccessible(true);
            Object telephonyManagerex = m.invoke(null);
            m = midiaTek.getDeclaredMethod(methodeName, int.class);
            m.setAccessible(true);
            value = (String) m.invoke(telephonyManagerex, cardIndex);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * A null Integer fails on unboxing and, like any other failure, yields -1.
     */
    private static int intmethode(String methodeName, int cardIndex) {
        int value = -1;
        try {
            Class<?> midiaTek = Class.forName(MEDIATEK_CLASS_1);
            Method m = midiaTek.getDeclaredMethod(DEFAULT_METHOD);
            m.setAccessible(true);
            Object telephonyManagerex = m.invoke(null);
            m = midiaTek.getDeclaredMethod(methodeName, int.class);
            m.setAccessible(true);
            value = (Integer) m.invoke(telephonyManagerex, cardIndex);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * A failure or a null result yields false, which callers cannot tell apart from a real false.
     */
    private static boolean booleanmethode(String methodeName, int cardIndex) {
        boolean value = false;
        try {
            Class<?> midiaTek = Class.forName(MEDIATEK_CLASS_1);
            Method m = midiaTek.getDeclaredMethod(DEFAULT_METHOD);
            m.setAccessible(true);
            Object telephonyManagerex = m.invoke(null);
            m = midiaTek.getDeclaredMethod(methodeName, int.class);
            m.setAccessible(true);
            value = (Boolean) m.invoke(telephonyManagerex, cardIndex);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * SIM_ID is passed through unchanged as the slot index; the callers in this class use 0 and 1.
     */
    public static int getSimState(int SIM_ID) {
        return intmethode("getSimState", SIM_ID);
    }

    public static int getPhoneType(int SIM_ID) {
        return intmethode("getPhoneType", SIM_ID);
    }

    public static int getCallState(int SIM_ID) {
        return intmethode("getCallState", SIM_ID);
    }

    public static int getDataState(int SIM_ID) {
        return intmethode("getDataState", SIM_ID);
    }

    public static int getNetworkType(int SIM_ID) {
        return intmethode("getNetworkType", SIM_ID);
    }

    public static boolean hasIccCard(int SIM_ID) {
        return booleanmethode("hasIccCard", SIM_ID);
    }

    public static boolean isNetworkRoaming(int SIM_ID) {
        return booleanmethode("isNetworkRoaming", SIM_ID);
    }

    /**
     * HttpUtil calls this with index 1 to get the second slot's value. Without the vendor class it
     * returns "".
     */
    public static String getSubscriberId(int SIM_ID) {
        return stringmethode("getSubscriberId", SIM_ID);
    }

    public static String getSimOperator(int SIM_ID) {
        return stringmethode("getSimOperator", SIM_ID);
    }

    public static String getSimOperatorName(int SIM_ID) {
        return stringmethode("getSimOperatorName", SIM_ID);
    }

    public static String getSimSerialNumber(int SIM_ID) {
        return stringmethode("getSimSerialNumber", SIM_ID);
    }

    public static String getSimCountryIso(int SIM_ID) {
        return stringmethode("getSimCountryIso", SIM_ID);
    }


    public static String getDeviceId(int SIM_ID) {
        return stringmethode("getDeviceId", SIM_ID);
    }

    public static String getLine1Number(int SIM_ID) {
        return stringmethode("getLine1Number", SIM_ID);
    }

    public static String getNetworkCountryIso(int SIM_ID) {
        return stringmethode("getNetworkCountryIso", SIM_ID);
    }

    public static String getNetworkOperator(int SIM_ID) {
        return stringmethode("getNetworkOperator", SIM_ID);
    }

    public static String getNetworkOperatorName(int SIM_ID) {
        return stringmethode("getNetworkOperatorName", SIM_ID);
    }

    /**
     * Only SIM_STATE_READY counts. An absent or locked card and the -1 from a failed lookup all
     * give false.
     */
    public static boolean isFirstSimValid() {
        return getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * 测试第二张卡是否有效
     *
     * @return true isValid, false not.
     */
    public static boolean isSecondSimValid() {
        return getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }
}
