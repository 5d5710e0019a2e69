package com.dalrara.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.dalrara.push.ParseUtils;
import com.dalrara.service.SipService;
import com.dalrara.trafficmonitor.TrafficMonitor;
import com.dalrara.utils.FileUtil;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;
import com.zenlenix.exceptionhandler.ErrorReporter;

/**
 * The application: holds the shared wrappers and handler, installs the crash report and push, and
 * owns the data-use monitor.
 */
public class App extends Application {

    public interface SimInfoNotify {
        void onLoad(String value);
    }

    private static App instance;

    public PreferencesProviderWrapper prefProviderWrapper;
    public PreferencesProviderWrapper prefWrapper;
    public Handler mHandler;
    public String status = "";

    private TrafficMonitor trafficMonitor;
    private NotifyStatus delegate;
    private SimInfoNotify simInfoDelegate;
    private NotifyCountry notifyDelegate;

    public static App getinstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mHandler = new Handler(Looper.getMainLooper());
        prefProviderWrapper = new PreferencesProviderWrapper(this);
        prefWrapper = prefProviderWrapper;
        new ErrorReporter().Init(this, new ErrorReporter.IErrorReporter() {
            @Override
            public void onErrorReport(String report) {
                FileUtil.putToFile(report);
            }
        });
        ParseUtils.registerParse(this);
    }

    /**
     * The data-use monitor is made on the first call, on a thread of its own since it asks the
     * portal; later calls start or stop it for the present network.
     */
    public synchronized void trafficManager(boolean frompush) {
        if (trafficMonitor == null) {
            HandlerThread thread = new HandlerThread("TrafficMonitor");
            thread.start();
            trafficMonitor = new TrafficMonitor(new Handler(thread.getLooper()), null);
        } else {
            trafficMonitor.startstop(frompush);
        }
    }

    public boolean ismvno() {
        return PreferenceUtil.getprofile("mvno", 0) == 1;
    }

    public void startstopSipservcie(boolean start) {
        Intent intent = new Intent(this, SipService.class);
        if (start) {
            startService(intent);
        } else {
            stopService(intent);
        }
    }

    public void showtoast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Nothing in these sources registers a SIP line.
     */
    public boolean issipregistered() {
        return false;
    }

    public void setDelegate(NotifyStatus delegate) {
        this.delegate = delegate;
    }

    public void setSimInfoDelegate(SimInfoNotify simInfoDelegate) {
        this.simInfoDelegate = simInfoDelegate;
    }

    /**
     * The delegate is told at once the country Splash.checkforLocation found, when it found one.
     */
    public void setNotifyDelegate(NotifyCountry notifyDelegate) {
        this.notifyDelegate = notifyDelegate;
        if (notifyDelegate != null && Splash.countryPosition >= 0) {
            notifyDelegate.notifyCountry(Splash.countryPosition);
        }
    }
}
