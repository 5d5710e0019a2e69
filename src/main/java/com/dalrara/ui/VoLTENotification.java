/*
 * Reads a jitter level and a connection flag from the broadcast and branches on jitter above 5;
 * when the flag is set, it fetches the current Wi-Fi SSID and compares it with a fixed network
 * name.
 */
package com.dalrara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrara.wifi.WiFiManager;

public class VoLTENotification extends BroadcastReceiver {

    public static final String JITTER_LEVEL="jitter";
    public static final String CONNECTION_TYPE="conn_type";
    @Override
    public void onReceive(Context context, Intent intent) {

       // Missing extras default to jitter 0 and false, so they take the low-jitter branch with no
       // SSID lookup; a jitter of exactly 5 is not above 5.
       int value= intent.getIntExtra(JITTER_LEVEL,0);
       boolean conn= intent.getBooleanExtra(CONNECTION_TYPE,false);
       if(value>5)
       {
          if(conn)

          {
              String info=getssid(context);
              if(WiFiManager.compareSSID(info, "Wor(l)d-Wireless"))
              {

              }
              else
              {

              }
          }


       }else {
           if(conn)
           {
               String info=getssid(context);
               if(WiFiManager.compareSSID(info, "Wor(l)d-Wireless"))
               {

               }
               else
               {

               }

           }
       }


    }

    String getssid(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID usually returns the name wrapped in double quotes, so the comparison is
        // left to WiFiManager.compareSSID.
        String name= wifiInfo.getSSID();
        return name;
    }
}
