/*
 * Picks the status icon for the Wi-Fi signal by mapping the connection's RSSI onto WIFI_ICONS, and
 * only when the app is on Wi-Fi.
 */
package com.dalrara.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalrara.R;
import com.dalrara.ui.App;
import com.dalrara.wifi.WiFiManager;

public class SipNotifications {

    private static final int[] WIFI_ICONS = { R.drawable.ic_signal_1, R.drawable.ic_signal_2,
            R.drawable.ic_signal_3, R.drawable.ic_signal_4, R.drawable.ic_signal_5 };

    /**
     * The level icon of the connected Wi-Fi (five levels), or -1 without a Wi-Fi connection.
     */
    public static int getwifiIcon() {
        if (!WiFiManager.isConnectedWifi(App.getinstance())) {
            return -1;
        }
        WifiManager wm = (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE);
        // calculateSignalLevel with five levels returns 0 to 4, so the index always falls inside
        // WIFI_ICONS.
        int level = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), WIFI_ICONS.length);
        return WIFI_ICONS[level];
    }
}
