package com.dalrara.logging;

/**
 * Holds one Logger per log file, all in LOGS_DIR. Each getter builds its Logger on first call and
 * returns the same one afterwards.
 */
public class LoggingManager {

    /**
     * Folder name under the external storage root.
     */
    public static final String LOGS_DIR = "VoLTE";

    /**
     * SIP events logs file.
     */
    public static final String FILE_LOGS = "logs.txt";
    /**
     * Call's errors logs file.
     */
    public static final String FILE_CALL_INFO_LOGS = "call_info.txt";
    /**
     * Catlog's logs file.
     */
    public static final String FILE_LOGCAT_LOGS = "logcat.txt";
    /**
     * Sip client's logs file.
     */
    public static final String FILE_NEW_LOGS = "newlogs.txt";
    /**
     * Memory outputs logs file.
     */
    public static final String FILE_MEMORY_INFO_LOGS = "memory_info.txt";
    /**
     * Record file's info logs file.
     */
    public static final String FILE_REC_INFO_LOGS = "rec_info.txt";
    /**
     * Crash's logs file.
     */
    public static final String FILE_CRASH_LOGS = "crash.txt";
    /**
     * Push notification's logs file.
     */
    public static final String FILE_PUSH_LOGS = "push.txt";
    /**
     * Account's logs file.
     */
    public static final String FILE_ACCOUNT_LOGS = "account.txt";

    /**
     * Band logs file.
     */
    public static final String FILE_BAND_LOGS = "band.txt";
    /**
     * Wifi logs file.
     */
    public static final String FILE_WIFI_LOGS = "wifi-logs.txt";

    /**
     * Call options logs file.
     */
    public static final String CALL_UI = "call_ui.txt";

    /**
     * Sip packet listner's logs file.
     */
    public static final String FILE_SIP_NOTIFICATION_LOGS = "sip-notifications-logs.txt";

    /**
     * Catlog's logs instance, shared by getinstance and getstackinstance.
     */
    private static Logger siploginstance;
    private static Logger newLoginstance;
    private static Logger crashInstance;
    private static Logger loginstance;
    private static Logger callLoginstance;
    private static Logger memoryinstance;
    private static Logger notinstance;
    private static Logger recinstance;
    private static Logger pushinstance;
    private static Logger wifiinstance;
    private static Logger accountInstance;
    private static Logger bandInstance;
    private static Logger callUiInstance;


    public static Logger getwifiinstance() {
        if (wifiinstance == null) {
            // Enabled, like the notification, logcat, crash, call info and call UI loggers.
            wifiinstance = new Logger(LOGS_DIR, LoggingManager.FILE_WIFI_LOGS, false);
        }
        return wifiinstance;
    }

    public static Logger getnotinstance() {
        if (notinstance == null) {
            notinstance = new Logger(LOGS_DIR, LoggingManager.FILE_SIP_NOTIFICATION_LOGS, false);
        }
        return notinstance;
    }

    /**
     * Returns Catlog's logs instance
     */
    public static Logger getinstance() {
        if (siploginstance == null) {
            // The first call on an enabled logger creates the folder and file and may write the
            // version header, all on the calling thread.
            siploginstance = new Logger(LOGS_DIR, LoggingManager.FILE_LOGCAT_LOGS, false);
        }
        return siploginstance;
    }

    public static Logger getstackinstance() {
        // Shares the field with getinstance, so both return the same Logger and write to
        // logcat.txt.
        if (siploginstance == null) {
            siploginstance = new Logger(LOGS_DIR, LoggingManager.FILE_LOGCAT_LOGS, false);
        }
        return siploginstance;
    }


    /**
     * Returns Push notification's logs instance
     */
    public static Logger getpushInstance() {
        if (pushinstance == null) {
            // Passing true disables this logger: no file is created and every append returns at
            // once. The account, band, new-logs, memory and record loggers are built the same way.
            pushinstance = new Logger(LOGS_DIR, LoggingManager.FILE_PUSH_LOGS, true);
        }
        return pushinstance;
    }

    /**
     * Returns Account's logs instance
     */
    public static Logger getaccountInstance() {
        if (accountInstance == null) {
            accountInstance = new Logger(LOGS_DIR, LoggingManager.FILE_ACCOUNT_LOGS, true);
        }
        return accountInstance;
    }

    /**
     * Returns Band logs instance
     */
    public static Logger getbandInstance() {
        if (bandInstance == null) {
            bandInstance = new Logger(LOGS_DIR, LoggingManager.FILE_BAND_LOGS, true);
        }
        return bandInstance;
    }


    /**
     * Returns Crash's logs instance
     */
    public static Logger getcrashInstance() {
        if (crashInstance == null) {
            crashInstance = new Logger(LOGS_DIR, LoggingManager.FILE_CRASH_LOGS, false);
        }
        return crashInstance;
    }

    /**
     * Returns Sip client's logs instance
     */
    public static Logger getnewLogsInstance() {
        if (newLoginstance == null) {
            newLoginstance = new Logger(LOGS_DIR, LoggingManager.FILE_NEW_LOGS, true);
        }
        return newLoginstance;
    }

    /**
     * Returns Call's errors logs instance
     */


    public static Logger getCallLogInstance() {
        if (callLoginstance == null) {
            callLoginstance = new Logger(LOGS_DIR, LoggingManager.FILE_CALL_INFO_LOGS, false);
        }
        return callLoginstance;
    }

    /**
     * Returns Memory output logs instance
     */


    public static Logger getMemoryInstance() {
        if (memoryinstance == null) {
            memoryinstance = new Logger(LOGS_DIR, LoggingManager.FILE_MEMORY_INFO_LOGS, true);
        }
        return memoryinstance;
    }

    /**
     * Returns Record file's info logs instance
     */
    public static Logger getRecInstance() {
        if (recinstance == null) {
            recinstance = new Logger(LOGS_DIR, LoggingManager.FILE_REC_INFO_LOGS, true);
        }
        return recinstance;
    }

    /**
     * Returns Call options logs instance
     */
    public static Logger getCallUIInstance() {
        if (callUiInstance == null) {
            callUiInstance = new Logger(LOGS_DIR, LoggingManager.CALL_UI, false);
        }
        return callUiInstance;
    }
}
