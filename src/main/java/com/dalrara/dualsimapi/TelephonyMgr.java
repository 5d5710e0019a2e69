/*
 * Forwards dual-SIM questions to MediaTekDualSupport. The context argument is not used, and
 * isDualMode lets ReflectHiddenFuncException reach the caller.
 */
package com.dalrara.dualsimapi;

import android.content.Context;

/**
 * Front of the dual-SIM calls that DualSimManager makes.
 */
public class TelephonyMgr {

    public static boolean isDualMode(Context context) throws ReflectHiddenFuncException {
        return MediaTekDualSupport.isDualMode();
    }

    public static String getNetworkOperatorName(Context context, int slot) {
        return MediaTekDualSupport.getNetworkOperatorName(slot);
    }
}
