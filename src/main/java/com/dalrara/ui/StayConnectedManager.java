/*
 * Runs the connection settings screen: it shows the phone line and Wi-Fi state as signal icons and
 * status text, the SIM in slot one, and data usage, and offers four switches. Values are read from
 * and written to stored preferences through PreferenceUtil. A second source is the App singleton,
 * which this activity registers with as its delegate so it can receive notify calls. The UPDATE_UI
 * and UPDATE_ACCOUNT_UI broadcasts cause a refresh. SIM lookup, data usage fetch and account reset
 * run on worker threads and post their UI work back through the handler. The activity's setup in
 * onCreate is undone in onDestroy.
 */
package com.dalrara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrara.R;
import com.dalrara.http.HttpUtil;
import com.dalrara.logging.LoggingManager;
import com.dalrara.models.SimInfo;
import com.dalrara.push.ParseUtils;
import com.dalrara.service.OutgoingCall;
import com.dalrara.service.SipNotifications;
import com.dalrara.ui.account.SipAccountHelper;
import com.dalrara.ui.prefs.PrefsFast;
import com.dalrara.utils.FileUtil;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.SimUtil;
import com.dalrara.utils.Util;
import com.dalrara.wifi.WiFiConnectService;
import com.dalrara.wifi.WiFiManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements NotifyStatus so the App singleton can push line status text through notify. It also
 * serves as the single checked-change listener for all four switches, telling them apart by view
 * id.
 */
public class StayConnectedManager extends ActionBarActivity implements
        NotifyStatus, CompoundButton.OnCheckedChangeListener {

    /**
     * View fields are bound in initializeViews and stay null until then, so every update method
     * relies on onCreate having run first.
     */
    TextView phone_no, t_inum, mcell_5ghz_line_status, mcell_5ghz_internet_status, mcell_5ghz_internet_usage;
    TextView sim_slot1;
    LinearLayout dynamic_portability, layout_slot1;
    ImageView ic_sip_level, ic_wifi_level;
    SwitchCompat aggressivemode, when_not_available_1, always_1, secure_connection;
    /**
     * Broadcast action for refreshing the TLS and forwarding switches from preferences. Any other
     * action the receiver gets, such as UPDATE_UI, falls through to updateUI(false).
     */
    public static final String UPDATE_ACCOUNT_UI = "update_account_ui";
    public static final String UPDATE_UI = "update_ui";

    /**
     * Created in onCreate with no looper argument, so it is bound to the main thread. Worker
     * threads and the receiver post their view updates through it.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stayconnected_manager);
        // Must exist before initializeViews, because updateSimInfo starts a thread that posts
        // through this handler.
        handler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name_connection_manager));
        initializeViews();
        App.getinstance().showtoast(Util.getICCID());
        IntentFilter filter = new IntentFilter(UPDATE_UI);
        filter.addAction(UPDATE_ACCOUNT_UI);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(UpdateLisnter, filter);
        // Cleared again in onDestroy so that App stops calling notify on this activity once its
        // views are gone.
        App.getinstance().setDelegate(StayConnectedManager.this);
        if (App.getinstance().ismvno()) {
            PrefsFast.outgoingprofile(App.getinstance());
        }
        else {
            PrefsFast.alwaysprofile(App.getinstance());
        }
        // The fetch runs in the background. The next line shows whatever usage figures an earlier
        // sync stored; if the fetch succeeds, they are refreshed later.
        syncDataUsage();
        updateInternetUsage();
    }

    private void initializeViews() {
        phone_no = (TextView) findViewById(R.id.phone_no);
        t_inum = (TextView) findViewById(R.id.inum);
        mcell_5ghz_line_status = (TextView) findViewById(R.id.mcell_5ghz_line_status);
        mcell_5ghz_internet_status = (TextView) findViewById(R.id.mcell_5ghz_internet_status);
        mcell_5ghz_internet_usage = (TextView) findViewById(R.id.mcell_5ghz_internet_usage);
        sim_slot1 = (TextView) findViewById(R.id.sim_slot1);
        layout_slot1 = (LinearLayout) findViewById(R.id.layout_slot1);
        dynamic_portability = (LinearLayout) findViewById(R.id.dynamic_portability);
        ic_sip_level = (ImageView) findViewById(R.id.ic_sip_level);
        ic_wifi_level = (ImageView) findViewById(R.id.ic_wifi_level);
        aggressivemode = (SwitchCompat) findViewById(R.id.aggressive_mode);
        when_not_available_1 = (SwitchCompat) findViewById(R.id.when_not_available_1);
        always_1 = (SwitchCompat) findViewById(R.id.always_1);
        secure_connection = (SwitchCompat) findViewById(R.id.secure_connection);

        // The forwarding switches take their stored states only when a did_port value exists;
        // otherwise they keep their layout default.
        String didport = PreferenceUtil.getprofile("did_port", "");
        if (!TextUtils.isEmpty(didport)) {
            when_not_available_1.setChecked(PreferenceUtil.getbool("not_available_1",
                    false));
            always_1.setChecked(PreferenceUtil.getbool("always_1", false));
        }

        // Listeners are attached only after the stored states are applied, so restoring a switch
        // does not open the confirmation dialog or dial a code.
        when_not_available_1.setOnCheckedChangeListener(this);
        always_1.setOnCheckedChangeListener(this);
        // When SIP is not registered, the line status shows the App's own status text instead of a
        // signal rating.
        if (!App.getinstance().issipregistered()) {
            mcell_5ghz_line_status.setText(App.getinstance().status);
        }
        phone_no.setText(Util.getInternationNumber());
        String inum = PreferenceUtil.getprofile("inum", "");
        if (!TextUtils.isEmpty(inum)) {
            t_inum.setText(inum);
            t_inum.setVisibility(View.VISIBLE);
        }
        WiFiConnectService.setdefaults();
        // Aggressive mode defaults to on when nothing has been stored.
        boolean value = PreferenceUtil.getbool("aggressive_mode", true);
        aggressivemode.setChecked(value);
        WiFiConnectService.checkservice(value, true);
        LoggingManager
                .getwifiinstance()
                .appendLog(
                        "AppSettings initializeviews aggressive mode value=" + value);
        WiFiConnectService.checkservice(value, true);
        updateSimInfo();
        // As with the other switches, the TLS state is set before its listener is attached, so the
        // restore does not restart the SIP service.
        secure_connection.setChecked(App.getinstance().prefProviderWrapper
                .getPreferenceBooleanValue("enable_tls", false));
        secure_connection.setOnCheckedChangeListener(this);
        aggressivemode.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing false means a missing stored Wi-Fi level is not replaced by the notification
        // icon, so Wi-Fi shows as not connected until a level is stored.
        updateUI(false);
        LoggingManager.getinstance().appendLog("AppSettings onResume");
        boolean ismvno = App.getinstance().ismvno();
        // Outside MVNO mode the MVNO service is switched off and the SIP service started. In MVNO
        // mode the MVNO service is switched on and the SIP service is not touched here.
        if (!ismvno) {
            MVNOService.checkmvnoservice(false);
            App.getinstance().startstopSipservcie(true);
        }
        else {
            MVNOService.checkmvnoservice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(UpdateLisnter);
        App.getinstance().setDelegate(null);
        super.onDestroy();
    }

    /**
     * Defers its work to the handler in both branches, so the views are changed in a later
     * main-thread message rather than inside onReceive.
     */
    private BroadcastReceiver UpdateLisnter = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent != null && action.equals(UPDATE_ACCOUNT_UI)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Each switch is updated with its listener detached, so the change made
                        // here does not re-enter onCheckedChanged and restart SIP or dial a code.
                        secure_connection.setOnCheckedChangeListener(null);
                        secure_connection.setChecked(App.getinstance().prefProviderWrapper
                                .getPreferenceBooleanValue("enable_tls", false));
                        secure_connection.setOnCheckedChangeListener(StayConnectedManager.this);
                        String didport = PreferenceUtil.getprofile("did_port", "");
                        // With no did_port, both forwarding switches are disabled and shown
                        // unchecked, but their stored flags are left as they were.
                        if (TextUtils.isEmpty(didport)) {
                            when_not_available_1.setEnabled(false);
                            when_not_available_1.setOnCheckedChangeListener(null);
                            when_not_available_1.setChecked(false);
                            always_1.setEnabled(false);
                            always_1.setOnCheckedChangeListener(null);
                            always_1.setChecked(false);
                        }
                        else {
                            when_not_available_1.setEnabled(true);

                            when_not_available_1.setOnCheckedChangeListener(null);
                            when_not_available_1.setChecked(PreferenceUtil.getbool(
                                    "not_available_1", false));
                            when_not_available_1
                                    .setOnCheckedChangeListener(StayConnectedManager.this);
                            always_1.setEnabled(true);
                            always_1.setOnCheckedChangeListener(null);
                            always_1.setChecked(PreferenceUtil.getbool("always_1",
                                    false));
                            always_1.setOnCheckedChangeListener(StayConnectedManager.this);
                        }
                    }
                });
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(false);
                    }
                });

            }
        }
    };

    /**
     * In MVNO mode this refreshes the icons and texts like updateUI(true). Otherwise it only
     * writes the message into the line status, and only while SIP is not registered. A registered
     * non-MVNO line keeps the rating that updateUI set.
     */
    public void notify(final String message) {
        boolean ismvno = App.getinstance().ismvno();
        if (ismvno) {
            mcell_5ghz_line_status.setText("Current: GSM");
            int sip_level = PreferenceUtil.getprofile("sip_signal_level",
                    R.drawable.ic_signal_x);
            // -1 marks "no stored Wi-Fi level". If the notification icon also yields -1, the Wi-Fi
            // icon is left unchanged and the status reads "Current: Not Connected".
            int wifi_level = PreferenceUtil.getprofile("mcell_wifi_signal_level", -1);
            if (wifi_level == -1) wifi_level = SipNotifications.getwifiIcon();
            ic_sip_level.setImageResource(sip_level);
            if (wifi_level != -1) {
                ic_wifi_level.setImageResource(wifi_level);
            }
            mcell_5ghz_internet_status.setText(getwifistatus(wifi_level));
        }
        else if (!App.getinstance().issipregistered() && mcell_5ghz_line_status != null) {
            mcell_5ghz_line_status.setText(message);
        }

    }

    /**
     * Handles the reset and reconnect buttons. Any other view id does nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.reset_button) {
            new AlertDialog.Builder(this)
                    .setTitle("WARNING!")
                    .setMessage(
                            "Resetting will erase your account from device. Do you want to continoue?")
                    .setPositiveButton("yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // deletedb starts its own thread and returns, so the
                                    // preference clear and finish below run without waiting for
                                    // the files to be deleted.
                                    PreferenceUtil.setbool("provisioning_done", false);
                                    Splash.checkforLocation();
                                    deletedb();
                                    ParseUtils.unsubscribe(App.getinstance());
                                    WiFiManager.removeNetwork();
                                    LoggingManager.getinstance().appendLog("Account Reset...");
                                    App.getinstance().startstopSipservcie(false);
                                    Intent intent = new Intent(StayConnectedManager.this,
                                            StayConnectedStep1.class);
                                    startActivity(intent);
                                    // Clears preferences after the next screen's intent is sent,
                                    // then closes this activity so it is not left on the back
                                    // stack.
                                    PreferenceUtil.clear();
                                    finish();
                                }
                            }).setNegativeButton("no", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).show();
        }
        else if (v.getId() == R.id.reconnect) {
            LoggingManager.getstackinstance().appendLog("reconnect click");
            // Asks the listener of action_re_register to register again. Nothing here waits for a
            // result; updates arrive later through notify or UPDATE_UI.
            Intent i = new Intent("action_re_register");
            sendBroadcast(i);
        }
    }

    /**
     * Deletes on a worker thread every regular file in the app's shared_prefs directory, skipping
     * subdirectories, and then the two named databases. It then blanks the App status and
     * broadcasts action_reset_db so other components can react.
     */
    private void deletedb() {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // getFilesDir's parent is the app's private data directory, which holds
                // shared_prefs next to files.
                File pref = new File(getFilesDir().getParent() + "/shared_prefs/");
                File[] files = pref.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
                File f = getDatabasePath("volte_voipapp.db");
                File f1 = getDatabasePath("com.dalrara.db");
                if (f.exists()) f.delete();
                if (f1.exists()) f1.delete();
                App.getinstance().status = "";
                Intent intent = new Intent("action_reset_db");
                sendBroadcast(intent);
            }
        });
        t.start();

    }

    /**
     * Runs on the main thread, posted by updateSimInfo(). It sets the slot colour, the label and
     * whether the forwarding switches are enabled. It never changes their checked state.
     */
    private void updateSimInfo(SimInfo info) {
        info.ensueslot();
        String didport = PreferenceUtil.getprofile("did_port", "");
        if (info.slot1present) {
            layout_slot1.setBackgroundResource(R.drawable.green_background);
            // The operator name is shown in upper case; an empty name shows the unknown-operator
            // string instead.
            sim_slot1.setText(TextUtils.isEmpty(info.slot1) ? getString(R.string.sim_operator_unknown) : info.slot1.toUpperCase());
            // The forwarding switches are usable only with a SIM present and a did_port value,
            // since both dial codes need that value.
            if (TextUtils.isEmpty(didport)) {
                when_not_available_1.setEnabled(false);
                always_1.setEnabled(false);
            }
            else {
                when_not_available_1.setEnabled(true);
                always_1.setEnabled(true);
            }
        }
        else {
            layout_slot1.setBackgroundResource(R.drawable.gray_background);
            sim_slot1.setText(getString(R.string.sim_not_present));
            when_not_available_1.setEnabled(false);
            always_1.setEnabled(false);
        }
    }

    /*update sim slot information*/
    private void updateSimInfo() {
        // Reads the SIM info off the main thread, then hands the result to the main thread to
        // update the views.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final SimInfo info = SimUtil.getsimInfo();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSimInfo(info);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * auto decides whether a missing stored Wi-Fi level falls back to the notification icon. Every
     * call in this class passes false.
     */
    private void updateUI(boolean auto) {
        boolean ismvno = App.getinstance().ismvno();
        if (ismvno) {
            // In MVNO mode the line status is fixed text, and the SIP icon is still drawn from the
            // stored level.
            mcell_5ghz_line_status.setText("Current: GSM");
            int sip_level = PreferenceUtil.getprofile("sip_signal_level",
                    R.drawable.ic_signal_x);
            int wifi_level = PreferenceUtil.getprofile("mcell_wifi_signal_level", -1);
            if (auto && wifi_level == -1) wifi_level = SipNotifications.getwifiIcon();
            ic_sip_level.setImageResource(sip_level);
            if (wifi_level != -1) {
                ic_wifi_level.setImageResource(wifi_level);
            }
            mcell_5ghz_internet_status.setText(getwifistatus(wifi_level));
        }
        else {
            // The SIP level is stored as a drawable id and defaults to ic_signal_x. The same id
            // drives both the icon and, through getsiplevel, the text.
            int sip_level = PreferenceUtil.getprofile("sip_signal_level",
                    R.drawable.ic_signal_x);
            int wifi_level = PreferenceUtil.getprofile("mcell_wifi_signal_level", -1);
            if (auto && wifi_level == -1) wifi_level = SipNotifications.getwifiIcon();
            ic_sip_level.setImageResource(sip_level);
            if (wifi_level != -1) {
                ic_wifi_level.setImageResource(wifi_level);
            }
            mcell_5ghz_line_status.setText(getsiplevel(sip_level, ismvno));
            mcell_5ghz_internet_status.setText(getwifistatus(wifi_level));
        }
    }

    /**
     * Buckets the stored signal drawable into a rating. For example, ic_signal_4g_2 gives
     * "Current: Average", and any id not listed, including ic_signal_x, gives "Current: No Line".
     * When neither in MVNO mode nor registered, it returns the App status text instead.
     */
    private String getsiplevel(int level, boolean ismvno) {
        String status;
        if (ismvno || App.getinstance().issipregistered()) {
            switch (level) {
                case R.drawable.ic_signal_1:
                case R.drawable.ic_signal_3g_1:
                case R.drawable.ic_signal_4g_1:
                case R.drawable.ic_signal_5g_1:
                case R.drawable.ic_signal_e_1:
                case R.drawable.ic_signal_g_1:
                    status = "Current:" + "Weak";
                    break;
                case R.drawable.ic_signal_2:
                case R.drawable.ic_signal_3g_2:
                case R.drawable.ic_signal_4g_2:
                case R.drawable.ic_signal_5g_2:
                case R.drawable.ic_signal_e_2:
                case R.drawable.ic_signal_g_2:
                    status = "Current: Average";
                    break;
                case R.drawable.ic_signal_3g_3:
                case R.drawable.ic_signal_3:
                case R.drawable.ic_signal_5g_3:
                case R.drawable.ic_signal_4g_3:
                case R.drawable.ic_signal_e_3:
                case R.drawable.ic_signal_g_3:
                    status = "Current: Good";
                    break;
                case R.drawable.ic_signal_3g_5:
                case R.drawable.ic_signal_3g_4:
                case R.drawable.ic_signal_4:
                case R.drawable.ic_signal_4g_5:
                case R.drawable.ic_signal_4g_4:
                case R.drawable.ic_signal_5:
                case R.drawable.ic_signal_5g_4:
                case R.drawable.ic_signal_5g_5:
                case R.drawable.ic_signal_g_4:
                case R.drawable.ic_signal_e_5:
                case R.drawable.ic_signal_e_4:
                case R.drawable.ic_signal_g_5:
                    status = "Current: Excellent";
                    break;
                default:
                    status = "Current: No Line";
                    break;
            }
        }
        else {
            status = App.getinstance().status;
        }
        return status;
    }

    /**
     * Only -1 counts as not connected; any stored icon id counts as connected.
     */
    private String getwifistatus(int level) {
        String status;
        if (level == -1) {
            status = "Current: Not Connected";
        }
        else {
            status = "Current: Connected";
        }
        return status;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the new mode and applies it to the Wi-Fi connect service right away.
        if (buttonView.getId() == R.id.aggressive_mode) {
            LoggingManager
                    .getwifiinstance()
                    .appendLog(
                            "AppSettings toggle aggressive mode isChecked=" + isChecked);
            PreferenceUtil.setbool("aggressive_mode", isChecked);
            WiFiConnectService.checkservice(isChecked, true);

        }
        else if (buttonView.getId() == R.id.secure_connection) {
            // Saves the TLS choice on the account, then broadcasts a restart request so the SIP
            // service picks it up.
            SipAccountHelper.toggleAccount(getApplicationContext(), isChecked);
            Intent intent = new Intent("com.dalrara.service.ACTION_SIP_REQUEST_RESTART");
            sendBroadcast(intent);
        }
        else if (buttonView.getId() == R.id.when_not_available_1) {
            // Only turning a switch on asks for confirmation. On cancel, or when the code can't be
            // dialled, the switch is reverted silently through checkSwitch, and the stored flag is
            // kept false.
            if (isChecked) {
                // The stored flag is set only inside the dialog callbacks, not here, so dismissing
                // the dialog without either callback leaves the switch on with the flag unchanged.
                PortabilityDialog p = new PortabilityDialog(this,
                        new PortabilityDialog.Confirmation() {
                            @Override
                            public void oncancel() {
                                checkSwitch(when_not_available_1, false);
                                PreferenceUtil.setbool("not_available_1", false);
                            }

                            @Override
                            public void onaccept() {
                                // The flag is set true before dialing; if dial fails, oncancel
                                // turns it back to false and reverts the switch.
                                PreferenceUtil.setbool("not_available_1", true);
                                String didport = PreferenceUtil.getprofile("did_port", "");
                                // "#" is URI-encoded to %23 because a raw "#" in a tel: URI would
                                // start a fragment and be cut from the number.
                                if (!dial(
                                        "**62*" + didport
                                                + Uri.encode("#"), 0)) {
                                    oncancel();
                                }
                            }
                        });
                p.show();
            }
            else {
                // Turning the switch off needs no confirmation. The flag is cleared whatever dial
                // returns, because its result is ignored.
                PreferenceUtil.setbool("not_available_1", false);
                dial(Uri.encode("#62#"), 0);
            }
        }
        else if (buttonView.getId() == R.id.always_1) {
            // Mirrors the when_not_available_1 branch, with its own preference key and its own
            // pair of codes.
            if (isChecked) {
                PortabilityDialog p = new PortabilityDialog(this,
                        new PortabilityDialog.Confirmation() {
                            @Override
                            public void oncancel() {
                                checkSwitch(always_1, false);
                                PreferenceUtil.setbool("always_1", false);
                            }

                            @Override
                            public void onaccept() {
                                PreferenceUtil.setbool("always_1", true);
                                String didport = PreferenceUtil.getprofile("did_port", "");
                                if (!dial("**21*"
                                        + didport + Uri.encode("#"), 0)) {
                                    oncancel();
                                }
                            }
                        });
                p.show();
            }
            else {
                PreferenceUtil.setbool("always_1", false);
                dial(Uri.encode("#21#"), 0);
            }
        }
    }

    /**
     * Detaching the listener matters. Without it, reverting a switch to off would run the off
     * branch of onCheckedChanged and dial the cancel code.
     */
    private void checkSwitch(SwitchCompat switchcompat, boolean ischeckd) {
        switchcompat.setOnCheckedChangeListener(null);
        switchcompat.setChecked(ischeckd);
        switchcompat.setOnCheckedChangeListener(StayConnectedManager.this);
    }

    /**
     * Passes the same slot under many extra names so that whichever key a given dialer reads, it
     * gets the same slot. Every caller here passes 0. Any exception, such as a missing call
     * permission or no activity to handle ACTION_CALL, is printed and the call is skipped:
     * then it returns false.
     */
    private boolean dial(String phoneNo, int sim_slot) {
        try {
            // phoneNo arrives with "#" already encoded, so Uri.parse keeps the whole code as the
            // number.
            Intent callIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + phoneNo));
            callIntent.putExtra("com.android.phone.extra.id", sim_slot);
            callIntent.putExtra("com.android.phone.extra.sim", sim_slot);
            callIntent.putExtra("com.android.phone.extra.slot", sim_slot);
            callIntent.putExtra("com.android.phone.extra.Card", sim_slot);
            callIntent.putExtra("com.android.phone.extra.simId", sim_slot);
            callIntent.putExtra("com.android.phone.extra.simid", sim_slot);
            callIntent.putExtra("com.android.phone.extra.simSlot", sim_slot);
            callIntent.putExtra("com.android.phone.extra.original", sim_slot);
            callIntent.putExtra("com.android.phone.extra.simNumber", sim_slot);
            callIntent.putExtra("subscription", sim_slot);
            callIntent.putExtra("phone_type", sim_slot);

            callIntent.putExtra("simSlot", sim_slot);
            callIntent.putExtra("SimSlot", sim_slot);
            callIntent.putExtra("simslot", sim_slot);
            callIntent.putExtra("slotId", sim_slot);
            callIntent.putExtra("slotid", sim_slot);
            callIntent.putExtra("simId", sim_slot);
            callIntent.putExtra("simid", sim_slot);
            callIntent.putExtra("subId", sim_slot);
            callIntent.putExtra("Card", sim_slot);
            callIntent.putExtra("Slot", sim_slot);
            callIntent.putExtra("Sim", sim_slot);
            callIntent.putExtra("id", sim_slot);

            // Stores the dialled string in the static OutgoingCall.ignoreNext before the call is
            // launched, so it is already set when the outgoing call occurs.
            OutgoingCall.ignoreNext = phoneNo;
            startActivity(callIntent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On a worker thread, fetches usage from HttpUtil.dataUsage. Only a JSON reply whose status is
     * "1" updates the stored totals and posts a refresh. A network failure, bad JSON or missing
     * key throws into the empty catch and leaves the cached values as they were.
     */
    private void syncDataUsage() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpUtil.dataUsage();
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("status").equals("1")) {
                        // totalband and bandavailable are saved as t_band and a_band, which
                        // updateInternetUsage reads back.
                        long t_band = obj.getLong("totalband");
                        long a_band = obj.getLong("bandavailable");
                        PreferenceUtil.setprofile("t_band", t_band);
                        PreferenceUtil.setprofile("a_band", a_band);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateInternetUsage();
                            }
                        });
                    }
                }
                catch (Exception e) {

                }
            }
        });
        t.start();
    }

    /**
     * Shows usage only after both totals have been stored at least once; -1 means never synced.
     * Used is the total minus the available amount. For example, t_band 10 and a_band 4 gives the
     * formatted size of 6 used on the formatted size of 10.
     */
    protected void updateInternetUsage() {
        long t_band = PreferenceUtil.getprofile("t_band", -1L);
        long a_band = PreferenceUtil.getprofile("a_band", -1L);
        if (t_band != -1 && a_band != -1) {
            // Clearing first keeps repeated calls from stacking text, since the lines below
            // append.
            mcell_5ghz_internet_usage.setText("");
            mcell_5ghz_internet_usage.append("LTE-U GB used ");
            mcell_5ghz_internet_usage.append(FileUtil.getFileSize(t_band - a_band));
            mcell_5ghz_internet_usage.append(" on ");
            mcell_5ghz_internet_usage.append(FileUtil.getFileSize(t_band));
            mcell_5ghz_internet_usage.append(" available");
        }

    }
}
