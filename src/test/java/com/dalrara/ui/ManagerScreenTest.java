/*
 * Drives the manager screen of a registered phone that has a ready SIM. Setup stores the line's
 * numbers and scripts a balance reply. open waits until background work has filled the usage and
 * SIM labels. Each test then reads labels, flips switches or answers dialogs, and checks
 * preferences, the stored SIP account, broadcasts, and started services and activities. Dialog
 * answers and broadcasts take effect only after the main looper is idled, which the helpers and
 * tests do explicitly.
 */
package com.dalrara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dalrara.AppTestBase;
import com.dalrara.R;
import com.dalrara.api.SipProfile;
import com.dalrara.db.DBProvider;
import com.dalrara.service.SipService;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.wifi.WiFiConnectService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class ManagerScreenTest extends AppTestBase {

    private Application app;

    /**
     * Runs before each test; registered(1) and account() both use account id 1. The balance reply
     * is in bytes: 10737418240 is 10 GB in total and 2147483648 is 2 GB available.
     */
    @Before
    public void registeredPhoneWithSim() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperatorName("mCell");
        shadowOf(tm).setSimSerialNumber("8939880000000000001");
        registered(1);
        PreferenceUtil.setprofile("country_code_plus", "+39");
        PreferenceUtil.setprofile("inum", "883510001234567");
        PreferenceUtil.setprofile("did_port", "0687654321");
        answers.put("balanceband.php", form -> "{\"status\":\"1\",\"totalband\":10737418240,\"bandavailable\":2147483648}");
    }

    /**
     * The usage and SIM labels are filled asynchronously, so open waits for both; tests that need
     * other setup build the activity themselves.
     */
    private StayConnectedManager open() throws Exception {
        final StayConnectedManager manager = Robolectric.buildActivity(StayConnectedManager.class).setup().get();
        waitFor(() -> text(manager, R.id.mcell_5ghz_internet_usage).startsWith("LTE-U")
                && text(manager, R.id.sim_slot1).equals("MCELL"));
        return manager;
    }

    private static String text(StayConnectedManager manager, int id) {
        return ((TextView) manager.findViewById(id)).getText().toString();
    }

    /**
     * Inverting the state fires the switch's change listener, and the switch is returned for later
     * checks.
     */
    private static SwitchCompat toggle(StayConnectedManager manager, int id) {
        SwitchCompat s = (SwitchCompat) manager.findViewById(id);
        s.setChecked(!s.isChecked());
        return s;
    }

    /**
     * Clicks the positive or negative button through the platform ids button1 and button2, then
     * idles the main looper so the click handler's work completes before asserting.
     */
    private void answerLatestDialog(int button) {
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(button == DialogInterface.BUTTON_POSITIVE
                ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reloads account 1 from the database on each call, so changes the screen made are visible.
     */
    private SipProfile account() {
        return SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    @Test
    public void showsTheLineTheSimAndTheUsage() throws Exception {
        StayConnectedManager manager = open();
        assertEquals("+393331234567", text(manager, R.id.phone_no));
        assertEquals("883510001234567", text(manager, R.id.inum));
        // Used is total minus available: 10 GB − 2 GB = 8 GB, out of 10 GB.
        assertEquals("LTE-U GB used 8 GB on 10 GB available", text(manager, R.id.mcell_5ghz_internet_usage));
        assertEquals("Current: Not Connected", text(manager, R.id.mcell_5ghz_internet_status));
        assertTrue(services(true).contains(SipService.class.getName()));
        assertTrue(manager.findViewById(R.id.always_1).isEnabled());

        // A stored WiFi signal level plus the UPDATE_UI broadcast turns the status to Connected
        // once the looper has run the receiver.
        PreferenceUtil.setprofile("mcell_wifi_signal_level", R.drawable.ic_signal_3);
        app.sendBroadcast(new Intent(StayConnectedManager.UPDATE_UI));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current: Connected", text(manager, R.id.mcell_5ghz_internet_status));
        // Clearing did_port and broadcasting UPDATE_ACCOUNT_UI disables always-forward, which has
        // no target number without it.
        PreferenceUtil.setprofile("did_port", "");
        app.sendBroadcast(new Intent(StayConnectedManager.UPDATE_ACCOUNT_UI));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.findViewById(R.id.always_1).isEnabled());
    }

    @Test
    public void mvnoModeReadsGsmWithTheStoredSignal() throws Exception {
        // In MVNO mode the line status reads GSM, the SIP icon uses the stored level drawable, and
        // MVNOService is started.
        PreferenceUtil.setprofile("mvno", 1);
        PreferenceUtil.setprofile("sip_signal_level", R.drawable.ic_signal_4g_3);
        StayConnectedManager manager = open();
        assertEquals("Current: GSM", text(manager, R.id.mcell_5ghz_line_status));
        assertEquals(R.drawable.ic_signal_4g_3, shadowOf(((android.widget.ImageView) manager.findViewById(R.id.ic_sip_level))
                .getDrawable()).getCreatedFromResId());
        assertTrue(services(true).contains(MVNOService.class.getName()));
    }

    @Test
    public void signalLevelLabelsFollowTheBarCount() throws Exception {
        StayConnectedManager manager = open();
        // getsiplevel is private and reached by reflection; with the flag true the label follows
        // the drawable's suffix: _1 Weak, _2 Average, _3 Good, _4 Excellent, _x No Line.
        Method label = StayConnectedManager.class.getDeclaredMethod("getsiplevel", int.class, boolean.class);
        label.setAccessible(true);
        assertEquals("Current:Weak", label.invoke(manager, R.drawable.ic_signal_g_1, true));
        assertEquals("Current: Average", label.invoke(manager, R.drawable.ic_signal_2, true));
        assertEquals("Current: Good", label.invoke(manager, R.drawable.ic_signal_5g_3, true));
        assertEquals("Current: Excellent", label.invoke(manager, R.drawable.ic_signal_e_4, true));
        assertEquals("Current: No Line", label.invoke(manager, R.drawable.ic_signal_x, true));
        // With the flag false, the label is App's status text, whatever the drawable.
        App.getinstance().status = "Registering";
        assertEquals("Registering", label.invoke(manager, R.drawable.ic_signal_5, false));
    }

    @Test
    public void aggressiveAndSecureSwitchesStoreAndApply() throws Exception {
        StayConnectedManager manager = open();
        // Switching aggressive mode off stores false, and WiFiConnectService then appears in
        // services(false).
        toggle(manager, R.id.aggressive_mode);
        assertFalse(PreferenceUtil.getbool("aggressive_mode", true));
        assertTrue(services(false).contains(WiFiConnectService.class.getName()));

        // Secure connection moves the account to transport 3 with proxy port 5061, sets enable_tls
        // and broadcasts a SIP restart; switching it back restores transport 1 and port 5060.
        toggle(manager, R.id.secure_connection);
        assertEquals(3, account().transport);
        assertEquals("sip:sip.portal.example:5061", account().proxies[0]);
        assertTrue(App.getinstance().prefProviderWrapper.getPreferenceBooleanValue("enable_tls", false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dalrara.service.ACTION_SIP_REQUEST_RESTART".equals(i.getAction())));
        toggle(manager, R.id.secure_connection);
        assertEquals(1, account().transport);
        assertEquals("sip:sip.portal.example:5060", account().proxies[0]);
    }

    @Test
    public void forwardingDialsItsCodesOnlyOnceAccepted() throws Exception {
        StayConnectedManager manager = open();
        // Declining the confirmation must flip the switch back and dial nothing.
        SwitchCompat unreachable = toggle(manager, R.id.when_not_available_1);
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(unreachable.isChecked());
        assertNull(shadowOf(manager).getNextStartedActivity());

        toggle(manager, R.id.when_not_available_1);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Accepting dials the conditional-forward code with did_port as its target; the # is
        // URI-encoded, so **62*0687654321# becomes **62*0687654321%23.
        assertEquals("tel:**62*0687654321%23", call.getDataString());
        assertTrue(PreferenceUtil.getbool("not_available_1", false));

        toggle(manager, R.id.always_1);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Unconditional forwarding uses **21*; switching it off dials #21# with no dialog, so no
        // answer step follows.
        assertEquals("tel:**21*0687654321%23", shadowOf(manager).getNextStartedActivity().getDataString());
        toggle(manager, R.id.always_1);
        assertEquals("tel:%2321%23", shadowOf(manager).getNextStartedActivity().getDataString());
    }

    /**
     * With no SIM and no serial, both forwarding switches stay disabled; open is not used because
     * its wait expects an operator label.
     */
    @Test
    public void forwardingNeedsASimAndADidPort() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(null);
        final StayConnectedManager manager = Robolectric.buildActivity(StayConnectedManager.class).setup().get();
        waitFor(() -> text(manager, R.id.sim_slot1).equals("no SIM"));
        assertFalse(manager.findViewById(R.id.when_not_available_1).isEnabled());
        assertFalse(manager.findViewById(R.id.always_1).isEnabled());
    }

    /**
     * A configured network and a country row are seeded so the reset has data to erase; the SSID
     * keeps the quotes the platform uses for text SSIDs.
     */
    @Test
    public void resetErasesTheAccountOnlyOnYes() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration mcell = new WifiConfiguration();
        mcell.SSID = "\"Wor(l)d-dalraRa\"";
        wifi.addNetwork(mcell);
        new com.dalrara.db.Db().addtoCountryTable("Italy", "39", 0, 0, 10);
        final StayConnectedManager manager = open();

        manager.findViewById(R.id.reset_button).performClick();
        // No keeps both the provisioning flag and the network.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceUtil.getbool("provisioning_done", false));
        assertEquals(1, wifi.getConfiguredNetworks().size());

        manager.findViewById(R.id.reset_button).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Yes wipes in the background: once the database file is gone, the preferences are
        // cleared, the network is removed, SipService appears in services(false), and Step1 opens
        // as the screen finishes.
        waitFor(() -> !app.getDatabasePath("volte_voipapp.db").exists());
        assertFalse(PreferenceUtil.getbool("provisioning_done", false));
        assertEquals("", PreferenceUtil.getphoneNo());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(services(false).contains(SipService.class.getName()));
        assertEquals(StayConnectedStep1.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void reconnectAsksForANewRegistration() throws Exception {
        StayConnectedManager manager = open();
        manager.findViewById(R.id.reconnect).performClick();
        // Reconnect is checked by the action_re_register broadcast it sends, not by any
        // registration result.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action_re_register".equals(i.getAction())));
    }
}
