/*
 * Sets up Parse push for this install and manages its channel subscriptions: a shared fixed
 * channel from AppConfig and a per-user channel built by AppConfig.getuserchannel(). Both
 * subscriptions are made only when AuthHelper.isProvisioned() is true. Every Parse call here runs
 * in the background and reports through a callback that only logs. registerParse is the one place
 * that calls Parse.initialize, and the Parse library needs that call before any other Parse call.
 * unsubscribe drops only the shared channel, and subscribeWithEmail sets an email field on the
 * installation record.
 */
package com.dalrara.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalrara.auth.AuthHelper;
import com.dalrara.logging.LoggingManager;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

/**
 * Helper class for Parse Util's
 * */
public class ParseUtils {
    private static String TAG = ParseUtils.class.getSimpleName();
    /**
     * Initializes Parse with the app ID and client key, saves the current installation, and then
     * makes the same two subscriptions as subscribe().
     */
    public static void registerParse(Context context) {
        Parse.initialize(context, AppConfig.PARSE_APPLICATION_ID,
                AppConfig.PARSE_CLIENT_KEY);
        // Returns at once; the installation record is saved asynchronously, with no callback to
        // report success or failure.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        // An unprovisioned device is still initialized and saved here, but it joins no channel;
        // subscribe() can add the channels later.
        if(AuthHelper.isProvisioned())
        {
            ParsePush.subscribeInBackground(AppConfig.PARSE_CHANNEL,
                    new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.v(TAG, "Successfully subscribed to Parse!");
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    });
            String channel = AppConfig.getuserchannel();
            // The channel is empty when no phone number is stored, so the per-user subscription is
            // skipped and only the shared channel is joined.
            if (!TextUtils.isEmpty(channel)) {
                ParsePush.subscribeInBackground(channel,
                        new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Log.v(TAG, "Successfully subscribed to Parse!");
                                LoggingManager.getbandInstance().appendLog("Successfully subscribe channel");
                                if (e != null) {
                                    e.printStackTrace();
                                    LoggingManager.getbandInstance().appendLog("Error in subscribe channel"+e.getMessage());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Makes the same subscriptions as registerParse but does not initialize Parse, so it depends
     * on registerParse having run first in this process.
     */
    public static void subscribe(Context context) {
        if(AuthHelper.isProvisioned())
        {
            ParsePush.subscribeInBackground(AppConfig.PARSE_CHANNEL,
                    new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.v(TAG, "Successfully subscribed to Parse!");
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    });

            String channel = AppConfig.getuserchannel();
            if (!TextUtils.isEmpty(channel)) {
                ParsePush.subscribeInBackground(channel,
                        new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Log.v(TAG, "Successfully subscribed to Parse!");
                                LoggingManager.getbandInstance().appendLog("Successfully subscribe channel");
                                if (e != null) {
                                    e.printStackTrace();
                                    LoggingManager.getbandInstance().appendLog("Error in subscribe channel"+e.getMessage());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Only the shared channel is unsubscribed; the per-user "ch-" channel subscription stays as it
     * is.
     */
    public static void unsubscribe(Context context) {
        ParsePush.unsubscribeInBackground(AppConfig.PARSE_CHANNEL,
                new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.e(TAG, "Successfully unsubscribed to Parse!");
                    }
                });
    }

    /**
     * Adds or overwrites the "email" field on the current installation and saves it
     * asynchronously; no callback is given, so a failed save is not reported here.
     */
    public static void subscribeWithEmail(String email) {
        ParseInstallation installation = ParseInstallation
                .getCurrentInstallation();
        installation.put("email", email);
        installation.saveInBackground();
    }
}
