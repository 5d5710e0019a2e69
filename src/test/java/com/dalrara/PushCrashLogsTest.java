/*
 * Checks side effects left on shared state rather than return values: Parse installation channels
 * and email, the files that the crash handler and the loggers write under external storage, the
 * text bound into the profile dialog, and SIM slot data read from the shadowed telephony service.
 * Parse updates finish asynchronously, so they are awaited with waitFor before assertions.
 */
package com.dalrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrara.logging.Logger;
import com.dalrara.logging.LoggingManager;
import com.dalrara.models.SimInfo;
import com.dalrara.push.AppConfig;
import com.dalrara.push.ParseUtils;
import com.dalrara.ui.ProfilePrefrenceAccess;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.SimUtil;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Push, crash report, logs, profile dialog and SIM slots. */
public class PushCrashLogsTest extends AppTestBase {

    /**
     * Reads a whole file as UTF-8 so report and log contents can be matched as strings.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The installation's channels list can be null before any subscription, hence the null check
     * in the first wait.
     */
    private static List<Object> channels() {
        return ParseInstallation.getCurrentInstallation().getList("channels");
    }

    @Test
    public void provisionedPhoneSubscribesItsChannelsAndResetLeavesTheSharedOne() throws Exception {
        assertEquals("", AppConfig.getuserchannel());
        // The provisioning flag and phone number are stored first, so subscribe has the number for
        // the ch-3331234567 channel.
        PreferenceUtil.setbool("provisioning_done", true);
        PreferenceUtil.setprofile("phone_number", "3331234567");
        ParseUtils.subscribe(RuntimeEnvironment.getApplication());
        waitFor(() -> channels() != null && channels().contains("CountrySettings") && channels().contains("ch-3331234567"));
        // unsubscribe is checked to drop the shared CountrySettings channel.
        ParseUtils.unsubscribe(RuntimeEnvironment.getApplication());
        waitFor(() -> !channels().contains("CountrySettings"));
        ParseUtils.subscribeWithEmail("user@example.com");
        assertEquals("user@example.com", ParseInstallation.getCurrentInstallation().getString("email"));
    }

    @Test
    public void uncaughtExceptionOnAnyThreadWritesTheReport() throws Exception {
        // Throwing on a separate thread means the report comes from the default uncaught-exception
        // handler, not from a catch in the test.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("outer failure", new IllegalArgumentException("root cause"));
            }
        });
        crashing.start();
        // The handler runs on the dying thread, so after join returns the report file has been
        // written.
        crashing.join();
        String report = read(new File(Environment.getExternalStorageDirectory(), "crash.txt"));
        assertTrue(report.contains("Informations :"));
        assertTrue(report.contains("Package : com.dalrara"));
        // The stack section opens with the outer exception's toString, and the nested cause
        // appears after the Cause : marker.
        assertTrue(report.contains("Stack : \n======= \njava.lang.IllegalStateException: outer failure"));
        assertTrue(report.substring(report.indexOf("Cause : ")).contains("IllegalArgumentException: root cause"));
        // The report must end exactly on the closing banner, with nothing after it.
        assertTrue(report.endsWith("****  End of current Report ***"));
    }

    @Test
    public void enabledLogsWriteTimedLinesWithTheVersionHeaderAndDisabledOnesNothing() throws Exception {
        // The first append creates the log under the VoLTE folder with an App version header; each
        // line then carries a millisecond timestamp, two spaces and the message.
        LoggingManager.getwifiinstance().appendLog("scan started");
        String log = read(new File(Environment.getExternalStorageDirectory(), "VoLTE/wifi-logs.txt"));
        assertTrue(log.contains("App version 1.0"));
        assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  scan started\\s*"));

        // An older version stored under this file's key makes the next Logger for the file see a
        // change and write the separator.
        PreferenceUtil.setprofile("log_version_stack" + LoggingManager.FILE_WIFI_LOGS, "0.9");
        new Logger(LoggingManager.LOGS_DIR, LoggingManager.FILE_WIFI_LOGS, false);
        log = read(new File(Environment.getExternalStorageDirectory(), "VoLTE/wifi-logs.txt"));
        assertTrue(log.contains("-------New App Version-------"));

        // A true third argument turns logging off: logFile stays null and no file appears on disk.
        Logger disabled = new Logger(LoggingManager.LOGS_DIR, "disabled.txt", true);
        disabled.appendLog("nothing");
        assertNull(disabled.logFile);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "VoLTE/disabled.txt").exists());
    }

    /**
     * Unset preferences render as NA for the sync time and 0 for each flag; binding again after
     * storing values rebuilds the whole text with them.
     */
    @Test
    public void profileDialogShowsTheStoredValues() {
        Application app = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(app).inflate(R.layout.profile_preference, null);
        ProfilePrefrenceAccess.bind(app, view);
        assertEquals("Last Sync = NA\n\nMVNO = 0\n3G = 0\n3GInt = 0\nWiFi = 0\nWiFiInt = 0\n",
                ((TextView) view.findViewById(R.id.textview1)).getText().toString());
        PreferenceUtil.setprofile("last_sync", "17-12-2026 10:00");
        PreferenceUtil.setprofile("mvno", 1);
        PreferenceUtil.setprofile("enablecalloptionwifiint", 1);
        ProfilePrefrenceAccess.bind(app, view);
        assertEquals("Last Sync = 17-12-2026 10:00\n\nMVNO = 1\n3G = 0\n3GInt = 0\nWiFi = 0\nWiFiInt = 1\n",
                ((TextView) view.findViewById(R.id.textview1)).getText().toString());
    }

    /**
     * A GSM phone with a ready SIM reports slot 1 present with the operator name and no second
     * slot; an absent SIM clears slot 1.
     */
    @Test
    public void singleSimPhoneReportsItsCardInSlotOne() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperatorName("mCell");
        SimInfo info = SimUtil.getsimInfo();
        assertTrue(info.slot1present);
        assertEquals("mCell", info.slot1);
        assertFalse(info.slot2present);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SimUtil.getsimInfo().slot1present);
    }
}
