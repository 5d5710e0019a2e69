/*
 * Reports which SIM slots hold a card and each slot's operator name, packed into a SimInfo. Dual
 * mode comes from TelephonyMgr, and any exception there counts as single mode. In single mode the
 * platform TelephonyManager fills slot 1 only, and only for a GSM phone whose SIM is not absent.
 * In dual mode indexes 0 and 1 are read in separate try blocks, so a failure on one slot keeps the
 * other's result.
 */
package com.dalrara.dualsimapi;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalrara.models.SimInfo;

public class DualSimManager {

    public static boolean isDualMode(Context context) {
        boolean dualmode = false;
        try {
            dualmode = TelephonyMgr.isDualMode(context);
        } catch (Exception e) {
        }
        return dualmode;
    }

    public static SimInfo getSimOperatorName(Context context) {
        SimInfo info = new SimInfo();
        boolean dualmode = isDualMode(context);
        if (dualmode == false) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    boolean simcard = issimcardpresent(tm);
                    if (simcard) {
                        info.slot1present = true;
                        info.slot1 = tm.getSimOperatorName();
                    }
                }
            } catch (Exception e) {
            }
            return info;
        }
        try {
            String slot1 = TelephonyMgr.getNetworkOperatorName(context, 0);
            // A null or empty name leaves slot1present false, so the slot is reported only when
            // TelephonyMgr returns some text.
            if (!TextUtils.isEmpty(slot1)) {
                info.slot1present = true;
                info.slot1 = slot1;
            }
        } catch (Exception e) {
        }

        try {
            String slot2 = TelephonyMgr.getNetworkOperatorName(context, 1);

            if (!TextUtils.isEmpty(slot2)) {
                info.slot2present = true;
                info.slot2 = slot2;
            }
        } catch (Exception e) {
        }

        return info;
    }

    /**
     * Every state except SIM_STATE_ABSENT counts as present, so a locked or not-ready card returns
     * true.
     */
    public static boolean issimcardpresent(TelephonyManager tm) {
        int state = tm.getSimState();
        if (state == TelephonyManager.SIM_STATE_ABSENT) {
            return false;
        }
        return true;
    }
}
