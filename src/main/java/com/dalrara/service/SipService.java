/*
 * Stand-in for the SIP engine's service: the engine itself is not part of these sources. It only
 * lets the app start and stop "the SIP service"; it registers nothing.
 */
package com.dalrara.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SipService extends Service {

    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("Should be launched from the SIP thread");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
