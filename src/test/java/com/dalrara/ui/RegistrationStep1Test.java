/*
 * Covers the first registration screen on a supported phone with an Italian SIM: country
 * preselection and prefix labels, the visibility of Next, the validation dialogs, and each portal
 * reply to the registration request. Setup sets a supported model and calls
 * Splash.checkforLocation before any activity is built. The reply scripted in answers decides the
 * outcome: a toast and the screen stays, a stored account and the manager, a PIN and Step2, or an
 * error dialog.
 */
package com.dalrara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrara.AppTestBase;
import com.dalrara.R;
import com.dalrara.api.SipProfile;
import com.dalrara.db.DBProvider;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;
import com.dalrara.widgets.StepSpinnerAdapter;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class RegistrationStep1Test extends AppTestBase {

    /**
     * A success 1 reply: transport 3 goes with enable_tls and a proxy on 5061, one above the port
     * 5060 given, while the other fields fill the account and option preferences.
     */
    static final String TLS_ACCOUNT = "{\"success\":1,\"description\":\"active\",\"username\":\"3337654321\","
            + "\"password\":\"pw\",\"domain\":\"sip.portal.example\",\"port\":\"5060\",\"transport\":\"3\","
            + "\"inum\":\"883510007654321\",\"mcc\":\"222\",\"mnc\":\"88\",\"byteApproval\":\"1048576\","
            + "\"didport\":\"0612345678\",\"is_mvno\":\"0\",\"enablecalloption3g\":\"1\",\"enablecalloptionwifi\":\"1\","
            + "\"enablecalloption3gint\":\"0\",\"enablecalloptionwifiint\":\"1\",\"lowband\":\"1\",\"stun\":\"stun.example\"}";

    /**
     * The model string decides support; the unsupported test overrides it with another model
     * before building.
     */
    @Before
    public void supportedItalianPhone() {
        ShadowBuild.setModel("Space Phone 5G");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("it");
        Splash.checkforLocation();
    }

    /**
     * Idling after setup lets posted work such as the country selection and the support check
     * finish before assertions.
     */
    private StayConnectedStep1 open() {
        StayConnectedStep1 step1 = Robolectric.buildActivity(StayConnectedStep1.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return step1;
    }

    /**
     * Next appears only while both fields hold text, so both are set before the click.
     */
    private static void enter(StayConnectedStep1 step1, String number, String confirm) {
        ((EditText) step1.findViewById(R.id.phone_no)).setText(number);
        ((EditText) step1.findViewById(R.id.confirm_phone_no)).setText(confirm);
        step1.findViewById(R.id.next_button).performClick();
    }

    /**
     * Returns null when no alert has been shown yet, so waits can poll it before any dialog
     * exists.
     */
    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void countryPreselectedAndItsPrefixFillsBothLabels() {
        StayConnectedStep1 step1 = open();
        Spinner spinner = step1.findViewById(R.id.reg_country);
        // The SIM country iso preselects Italy and fills its +39 prefix.
        assertEquals("Italy (+39)", spinner.getSelectedItem());
        assertEquals("+39", ((TextView) step1.findViewById(R.id.country_code)).getText().toString());

        // Picking another country updates both prefix labels once the selection callback has run
        // on the main looper.
        spinner.setSelection(new StepSpinnerAdapter(step1).getPosition(StepSpinnerAdapter.entry("gb")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+44", ((TextView) step1.findViewById(R.id.country_code)).getText().toString());
        assertEquals("+44", ((TextView) step1.findViewById(R.id.country_code1)).getText().toString());
    }

    @Test
    public void nextShowsOnlyWhileBothNumbersHoldText() {
        StayConnectedStep1 step1 = open();
        View next = step1.findViewById(R.id.next_button);
        ((EditText) step1.findViewById(R.id.phone_no)).setText("3331234567");
        // One character in the confirm field is enough to show Next, so this checks presence of
        // text, not matching.
        assertEquals(View.GONE, next.getVisibility());
        ((EditText) step1.findViewById(R.id.confirm_phone_no)).setText("3");
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void differentNumbersAndInvalidNumberAreRefusedWithoutAsking() {
        StayConnectedStep1 step1 = open();
        // A mismatch and then a two-digit number are refused with dialogs before any request, so
        // requests stays empty and Next stays enabled.
        enter(step1, "3331234567", "3331234568");
        assertEquals("Confirmation number", latestDialogTitle());
        enter(step1, "12", "12");
        assertEquals("Invalid phone number", latestDialogTitle());
        assertTrue(step1.findViewById(R.id.next_button).isEnabled());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void unsupportedPhoneDisablesNextAndOkCloses() {
        ShadowBuild.setModel("Pixel 8");
        StayConnectedStep1 step1 = open();
        assertFalse(step1.findViewById(R.id.next_button).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone Not supported", shadowOf(dialog).getTitle().toString());
        // The neutral OK button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step1.isFinishing());
    }

    @Test
    public void unknownNumberToastsThePortalsDescriptionAndStays() throws Exception {
        // success -1 shows the description as a toast; the form sends the prefix as 00 plus the
        // country code, so +39 becomes 0039, with the number apart.
        answers.put("registrationnumber.php", form -> "{\"success\":-1,\"description\":\"Not a subscriber\"}");
        final StayConnectedStep1 step1 = open();
        enter(step1, "3330000000", "3330000000");
        waitFor(() -> "Not a subscriber".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = requests.get("registrationnumber.php");
        assertEquals("0039", sent.get("prefix"));
        assertEquals("3330000000", sent.get("number"));
        assertFalse(step1.isFinishing());
    }

    @Test
    public void activatedNumberStoresTheTlsAccountAndOpensTheManager() throws Exception {
        answers.put("registrationnumber.php", form -> TLS_ACCOUNT);
        // Activation posts to sendparameters.php afterwards, so that endpoint needs a reply too.
        answers.put("sendparameters.php", form -> "{}");
        final StayConnectedStep1 step1 = open();
        enter(step1, "3337654321", "3337654321");
        waitFor(step1::isFinishing);

        SipProfile account = SipProfile.getProfileFromDbId(step1, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        // The account id wraps user@domain in angle brackets, and the registrar URI keeps the 5060
        // port from the reply.
        assertEquals("<sip:3337654321@sip.portal.example>", account.acc_id);
        assertEquals("sip:sip.portal.example:5060", account.reg_uri);
        assertEquals("sip:sip.portal.example:5061", account.proxies[0]);
        assertEquals("sip.portal.example", account.realm);
        assertEquals("3337654321", account.username);
        assertEquals(3, account.transport);
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(step1);
        assertTrue(prefs.getPreferenceBooleanValue("enable_tls", false));
        assertTrue(prefs.getPreferenceBooleanValue("use_wifi_in", false));
        assertTrue(PreferenceUtil.getbool("provisioning_done", false));
        assertEquals("3337654321", PreferenceUtil.getphoneNo());
        assertEquals("0039", PreferenceUtil.getprofile("country_code", ""));
        assertEquals("+39", PreferenceUtil.getprofile("country_code_plus", ""));
        assertEquals("883510007654321", PreferenceUtil.getprofile("inum", ""));
        // The manager intent is read from the application's started activities, while the Step2
        // case reads it from the activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StayConnectedManager.class.getName(), next.getComponent().getClassName());
        // The parameter upload and the Parse subscription complete asynchronously after the screen
        // finishes, so both are awaited.
        waitFor(() -> requests.containsKey("sendparameters.php"));
        waitFor(() -> {
            List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("CountrySettings") && channels.contains("ch-3337654321");
        });
    }

    @Test
    public void pinNumberStoresItAndOpensStep2WithTheSpacedNumber() throws Exception {
        // success 2 stores did_port and country_code but leaves provisioning undone, toasts the
        // description, and passes Step2 the number as prefix, space, digits.
        answers.put("registrationnumber.php",
                form -> "{\"success\":2,\"didport\":\"0687654321\",\"lowband\":\"0\",\"description\":\"PIN sent\"}");
        final StayConnectedStep1 step1 = open();
        enter(step1, "3331234567", "3331234567");
        waitFor(step1::isFinishing);
        assertEquals("PIN sent", ShadowToast.getTextOfLatestToast());
        assertEquals("0687654321", PreferenceUtil.getprofile("did_port", ""));
        assertEquals("0039", PreferenceUtil.getprofile("country_code", ""));
        assertFalse(PreferenceUtil.getbool("provisioning_done", false));
        Intent next = shadowOf(step1).getNextStartedActivity();
        assertEquals(StayConnectedStep2.class.getName(), next.getComponent().getClassName());
        assertEquals("+39 3331234567", next.getStringExtra(StayConnectedStep2.NUMBER));
    }

    @Test
    public void noNetworkShowsTheErrorAndBringsNextBack() throws Exception {
        // A dropped request hides Next while it is in flight, then shows the Error dialog and
        // brings Next back.
        answers.put("registrationnumber.php", form -> DROP);
        final StayConnectedStep1 step1 = open();
        enter(step1, "3331234567", "3331234567");
        assertEquals(View.GONE, step1.findViewById(R.id.next_button).getVisibility());
        waitFor(() -> "Error".equals(latestDialogTitle()));
        assertEquals(View.VISIBLE, step1.findViewById(R.id.next_button).getVisibility());
        // A profile for id 1 with a null acc_id shows no account was written.
        assertNull(SipProfile.getProfileFromDbId(step1, 1, DBProvider.ACCOUNT_FULL_PROJECTION).acc_id);
    }
}
