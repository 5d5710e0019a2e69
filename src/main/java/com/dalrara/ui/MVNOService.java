/*
 * Listens for signal strength changes while the service runs. On each change it turns the current
 * network type and level into a drawable id, stores that id in the profile and broadcasts
 * StayConnectedManager.UPDATE_UI. checkmvnoservice starts or stops the service through the
 * application; onCreate registers the listener and onDestroy removes it.
 */
package com.dalrara.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalrara.R;
import com.dalrara.utils.PreferenceUtil;

/**
 * Runs in MVNO mode: stores the mobile signal's icon (network type and level) as
 * "sip_signal_level" and tells the manager screen.
 */
public class MVNOService extends Service {

    /**
     * Set in onCreate before the listener is registered, so callbacks always find it.
     */
    private TelephonyManager telephonyManager;

    private final PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            PreferenceUtil.setprofile("sip_signal_level",
                    getsignalicon(telephonyManager.getNetworkType(), signalStrength.getLevel()));
            // Sent after the value is stored, so a screen that reacts to it reads the new icon.
            sendBroadcast(new Intent(StayConnectedManager.UPDATE_UI));
        }
    };

    public static void checkmvnoservice(boolean start) {
        Intent intent = new Intent(App.getinstance(), MVNOService.class);
        if (start) {
            App.getinstance().startService(intent);
        } else {
            App.getinstance().stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener so the destroyed service gets no more callbacks.
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * ic_signal_<type>_<n>: type g (GPRS), e (EDGE), 3g (UMTS, HSPA), 4g (LTE), 5g (NR), and n the
     * level 0..4 plus one; ic_signal_x without a known network.
     */
    int getsignalicon(int networkType, int level) {
        String type;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                type = "g";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                type = "e";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "4g";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                type = "5g";
                break;
            default:
                return R.drawable.ic_signal_x;
        }
        // LTE at level 3 gives ic_signal_4g_4. getIdentifier returns 0 when no drawable has that
        // name.
        return getResources().getIdentifier("ic_signal_" + type + "_" + (level + 1), "drawable", getPackageName());
    }
}
