/*
 * Runs a 30-second CountDownTimer that asks startwifimanager for a WiFi scan each time it finishes
 * and then restarts itself, so scans repeat until the timer is cancelled. Service creation, the
 * retry broadcast and a restart start command that finds no running timer each ask for an
 * immediate scan. Only timer scans are throttled, by comparing against lastscanTime. checkservice
 * is the static entry point that starts or stops the service from the connection state and stored
 * preferences, and a preference flag mirrors whether the service runs. Each scan registers a
 * one-shot receiver held in scanReceiver, which passes results to WiFiManager and is removed on
 * arrival, on the next scan or in onDestroy.
 */
package com.dalrara.wifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.dalrara.logging.LoggingManager;
import com.dalrara.ui.App;
import com.dalrara.utils.PreferenceUtil;

import java.util.List;

/*
 * While aggressive mode is on, this service periodically scans for WiFi networks
 * and hands the scan results to WiFiManager to add or connect to them.
 * The timer can be restarted, stopped or a retry triggered through broadcasts.
 */
public class WiFiConnectService extends Service {

    /**
     * Custom broadcast actions handled by connectivityLisnter; ACTION_RESTART_TIMER also names the
     * boolean start-command extra read in onStartCommand.
     */
    public static final String ACTION_STOP_TIMER = "action_stop_timer";
    public static final String ACTION_RESTART_TIMER = "action_restart_timer";
    public static final String ACTION_RETRY = "action_retry";
    /**
     * Used as both the duration and the tick interval, so the timer finishes about every 30 s.
     */
    public static final int MILLIS_IN_FUTURE = 30000;

    /**
     * Minimum gap in milliseconds between the last scan and a timer-driven scan; other callers
     * ignore it.
     */
    public long TIME = 15000;
    WiFiConnectTimer wiFiConnectTimer;

    /**
     * Wall-clock time of the last scan request; it starts at 0, so the first timer scan is never
     * skipped.
     */
    public long lastscanTime;

    /**
     * The one-shot scan receiver still waiting for results, or null.
     */
    BroadcastReceiver scanReceiver;

    /**
     * Stores aggressive mode on when it was never written; a stored choice stays.
     */
    public static void setdefaults() {
        PreferenceUtil.setbool("aggressive_mode", PreferenceUtil.getbool("aggressive_mode", true));
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so readers of the preference see the service as running.
        setservicerunning(true);
        // Register Listener
        IntentFilter filter = new IntentFilter(ACTION_RESTART_TIMER);
        filter.addAction(ACTION_STOP_TIMER);
        filter.addAction(ACTION_RETRY);

        // Unregistered in onDestroy, so the three actions reach this service only while it exists.
        registerReceiver(connectivityLisnter, filter);

        LoggingManager.getwifiinstance().appendLog("WiFiConnector Service Created");
        // Scans once at once, with no throttle, then starts the repeating 30-second cycle.
        startwifimanager(false);
        wiFiConnectTimer = new WiFiConnectTimer(MILLIS_IN_FUTURE, MILLIS_IN_FUTURE);
        wiFiConnectTimer.startTimer();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // The extra comes from checkservice's already_connected argument; a false or missing
            // value leaves the service as it is.
            if (intent.getBooleanExtra(ACTION_RESTART_TIMER, false) == true) {
                // Skipped while a timer is counting, so repeated start commands never stack timers
                // or add scans.
                if (wiFiConnectTimer == null ||
                        wiFiConnectTimer.isrunning() == false) {

                    LoggingManager.getwifiinstance().appendLog("WiFiConnector Service Started");
                    startwifimanager(false);
                    wiFiConnectTimer = new WiFiConnectTimer(MILLIS_IN_FUTURE, MILLIS_IN_FUTURE);
                    wiFiConnectTimer.startTimer();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the receivers
        unregisterReceiver(connectivityLisnter);
        // A scan still waiting for results would otherwise leave its receiver registered after the
        // service is gone.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        setservicerunning(false);
        LoggingManager.getwifiinstance().appendLog("WiFiConnector Service Destroyed");

        // Cancelling stops onFinish from scanning and rescheduling after destruction.
        if (wiFiConnectTimer != null){
            wiFiConnectTimer.cancelTimer();
            wiFiConnectTimer = null;
        }
    }

    /**
     * Synchronized on the class so concurrent callers start or stop the service one at a time.
     * When connected, it starts the service only if provisioning is done and aggressive mode is on
     * (default true).
     */
    public static synchronized void checkservice(boolean isconnected,boolean already_connected) {
        if (isconnected) {
            if (PreferenceUtil.getbool("provisioning_done",false)== true  &&
                    PreferenceUtil.getbool("aggressive_mode",true) == true ) {
                setservicerunning(true);
                LoggingManager.getwifiinstance().appendLog("Aggressive mode on so starting WiFiConnectService");
                Intent intent = new Intent(App.getinstance(),WiFiConnectService.class);
                // startService on a running service only delivers onStartCommand, where this flag
                // decides whether a stopped timer restarts.
                intent.putExtra(ACTION_RESTART_TIMER,already_connected);
                App.getinstance().startService(intent);
            }
        } else {
            // Cleared here as well as in onDestroy, so the flag reads false before the service has
            // finished stopping.
            setservicerunning(false);
            Intent intent = new Intent(App.getinstance(),WiFiConnectService.class);
            App.getinstance().stopService(intent);
            WifiManager wifimanager = (WifiManager) App.getinstance().getSystemService(Context.WIFI_SERVICE);
            // When WiFi is enabled but its network is not connected, it disconnects and then
            // reconnects to restart the connection attempt.
            if(wifimanager.isWifiEnabled()){
                ConnectivityManager connectivityManager = (ConnectivityManager) App.getinstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected() == false)
                {
                    wifimanager.disconnect();
                    wifimanager.reconnect();
                }
            }
        }

    }

    /**
     * Kept in preferences rather than a field, so the flag outlives this process; isservicerunning
     * reads false if it was never written.
     */
    public static void setservicerunning(boolean value){
        PreferenceUtil.setbool("wificonnectservicerunning", value);
    }

    public static boolean isservicerunning(){
        return PreferenceUtil.getbool("wificonnectservicerunning",false);
    }
    /**
     * Allows to send broadcast
     *
     * @param action     - the action
     */
    public static void sendbroadcast(String action) {
        // Sent without a target component, so any receiver registered for the action gets it,
        // connectivityLisnter included while the service exists.
        final Intent intent = new Intent();
        intent.setAction(action);
        App.getinstance().sendBroadcast(intent);
    }

    /**
     * isrunning tracks whether a countdown is active: startTimer and onTick set it, and
     * cancelTimer and onFinish clear it.
     */
    class WiFiConnectTimer extends CountDownTimer {
        boolean isrunning;
        public WiFiConnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        public void startTimer(){
            isrunning = true;
            this.start();
        }

        public void cancelTimer(){
            isrunning = false;
            this.cancel();
        }
        public boolean isrunning(){
            return isrunning;
        }
        @Override
        public void onTick(long millisUntilFinished){
            isrunning = true;
        }

        @Override
        public void onFinish() {
            isrunning = false;
            LoggingManager.getwifiinstance().appendLog("WiFiConnector Timer onFinish");
            startwifimanager(true);

            LoggingManager.getwifiinstance().appendLog("WiFiConnector Timer Rescheduled");
            // Reset initial timer
            this.startTimer();
        }

    }
    private BroadcastReceiver connectivityLisnter = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            if (intent.getAction() != null){
                if (intent.getAction().equals(ACTION_RESTART_TIMER)){
                    // Unlike onStartCommand, this restarts the timer without an immediate scan;
                    // the first scan comes when the countdown finishes.
                    if (wiFiConnectTimer == null ||
                            wiFiConnectTimer.isrunning() == false) {
                        LoggingManager.getwifiinstance().appendLog("WiFiConnector ACTION_RESTART_TIMER");
                        wiFiConnectTimer = new WiFiConnectTimer(MILLIS_IN_FUTURE, MILLIS_IN_FUTURE);
                        wiFiConnectTimer.startTimer();
                    }
                }
                else if (intent.getAction().equals(ACTION_STOP_TIMER)){
                        // After a stop the field is null, so a later ACTION_RESTART_TIMER builds a
                        // new timer.
                        if (wiFiConnectTimer != null) {
                            LoggingManager.getwifiinstance().appendLog("WiFiConnector ACTION_STOP_TIMER");
                            wiFiConnectTimer.cancelTimer();
                            wiFiConnectTimer = null;
                        }
                }
                else if (intent.getAction().equals(ACTION_RETRY)){
                    LoggingManager.getwifiinstance().appendLog("WiFiConnector ACTION_RETRY");
                    // Scans at once, bypassing the TIME throttle.
                    startwifimanager(false);
                }
            }
        }
    };

    private void startwifimanager(boolean fromTimer){
        LoggingManager.getwifiinstance().appendLog("WiFiConnector startwifimanager()");

        // Only timer-driven calls are throttled. For example, a scan at 10 s and the
        // timer firing at 20 s gives 10000 < 15000, so the timer's scan is skipped. Math.abs keeps
        // the gap positive if the clock moves backwards.
        long timediff = Math.abs(lastscanTime - System.currentTimeMillis());
        if (fromTimer == true && timediff < TIME) {
            LoggingManager.getwifiinstance().appendLog("WiFiConnector Timedifference is short so ignoring");
            return;
        }
        // Recorded before the scan is requested, so it marks the request, not the arrival of
        // results.
        lastscanTime = System.currentTimeMillis();

        IntentFilter filter = new IntentFilter();
        filter.addAction( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );

        // A scan that was refused or throttled never answers, so its receiver goes before the
        // next one is registered.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        // Assigned as it is registered, so onDestroy and the next call can find and remove it.
        registerReceiver( scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if( intent.getAction().equals( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) ) {
                    // The receiver removes itself and clears the field, so onDestroy won't
                    // unregister it a second time.
                    unregisterReceiver( this );
                    scanReceiver = null;
                    List<ScanResult> results = wifiManager.getScanResults();
                    LoggingManager.getwifiinstance().appendLog("WiFiConnectService scan result size " + results.size());
                    // Results go to the app's WiFiManager class, not the platform WifiManager.
                    WiFiManager.AddorConnectAsync(results);
                }
            }
        }, filter);
        // Requested after registration, so results cannot arrive before the receiver listens; the
        // returned success flag is ignored.
        wifiManager.startScan();
    }
}
