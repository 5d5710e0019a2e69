/*
 * Drives the second registration step, StayConnectedStep2, against canned portal replies. The
 * setup stores the phone number and country code and registers replies for the PIN check, the
 * parameter upload and the callback request. Each test opens the activity with the number to
 * confirm, then feeds it a PIN by typing, by an incoming SMS or by the caller number of a ringing
 * call. It then checks what the portal received, whether provisioning_done was set and which
 * activity starts next. deliverPdu builds the raw SMS bytes that the SMS test broadcasts.
 */
package com.dalrara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrara.AppTestBase;
import com.dalrara.R;
import com.dalrara.api.SipProfile;
import com.dalrara.db.DBProvider;
import com.dalrara.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class RegistrationStep2Test extends AppTestBase {

    static final String PIN = "4321";
    static final String ACCOUNT = "{\"success\":1,\"username\":\"3331234567\",\"password\":\"pw\","
            + "\"domain\":\"sip.portal.example\",\"port\":\"5060\",\"transport\":\"2\",\"is_mvno\":\"0\",\"lowband\":\"1\"}";

    @Before
    public void portalKnowsThePin() {
        PreferenceUtil.setprofile("phone_number", "3331234567");
        PreferenceUtil.setprofile("country_code", "0039");
        // Only the exact PIN 4321 gets the account JSON. Any other value, an empty one included,
        // gets success -1 with the description that the wrong-PIN test expects as its toast.
        answers.put("checkpinnumber.php", form -> PIN.equals(form.get("pinnumber")) ? ACCOUNT
                : "{\"success\":-1,\"description\":\"The PIN is not valid\"}");
        answers.put("sendparameters.php", form -> "{}");
        answers.put("requestcallback.php", form -> "{\"success\":1}");
    }

    private static StayConnectedStep2 open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StayConnectedStep2.class)
                .putExtra(StayConnectedStep2.NUMBER, "+39 3331234567");
        StayConnectedStep2 step2 = Robolectric.buildActivity(StayConnectedStep2.class, intent).setup().get();
        // Runs the work posted to the main thread during setup, so the views are settled before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return step2;
    }

    private static void typePin(StayConnectedStep2 step2, String pin) {
        ((EditText) step2.findViewById(R.id.insert_code)).setText(pin);
        // The same next button later acts as OK once the account has been added.
        step2.findViewById(R.id.next_button).performClick();
    }

    private static boolean shown(StayConnectedStep2 step2, int id) {
        return step2.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String nextActivity() {
        // getNextStartedActivity takes the started Intent off Robolectric's queue, so a second
        // call sees only later starts. Null means nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void typedPinAddsTheAccountAndOkOpensTheManager() throws Exception {
        final StayConnectedStep2 step2 = open();
        assertTrue(((TextView) step2.findViewById(R.id.lable1)).getText().toString().contains("+39 3331234567"));
        typePin(step2, PIN);
        // The ok layout is not visible straight after the click, so the test polls for it before
        // it reads the stored preference and account.
        waitFor(() -> shown(step2, R.id.ok_layout));
        assertTrue(PreferenceUtil.getbool("provisioning_done", false));
        // The stored registration URI is built from ACCOUNT's domain and port: sip.portal.example
        // and 5060 give sip:sip.portal.example:5060, read back as row 1.
        assertEquals("sip:sip.portal.example:5060",
                SipProfile.getProfileFromDbId(step2, 1, DBProvider.ACCOUNT_FULL_PROJECTION).reg_uri);
        step2.findViewById(R.id.next_button).performClick();
        assertEquals(StayConnectedManager.class.getName(), nextActivity());
        assertTrue(step2.isFinishing());
    }

    @Test
    public void emptyOrWrongPinKeepsTheAccountOut() throws Exception {
        final StayConnectedStep2 step2 = open();
        // Clicking next with the field still empty gives the toast checked below.
        step2.findViewById(R.id.next_button).performClick();
        assertEquals("Enter PIN Code", ShadowToast.getTextOfLatestToast());
        typePin(step2, "0000");
        // 0000 reaches the portal's other branch above, and the activity shows its error layout.
        waitFor(() -> shown(step2, R.id.error_layout));
        assertEquals("The PIN is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtil.getbool("provisioning_done", false));
        // elable2 on the error layout leads back to step 1.
        step2.findViewById(R.id.elable2).performClick();
        assertEquals(StayConnectedStep1.class.getName(), nextActivity());
    }

    @Test
    public void wrongNumberGoesBackToStep1() {
        StayConnectedStep2 step2 = open();
        // lable3 is the wrong-number link: it starts step 1 and closes this step.
        step2.findViewById(R.id.lable3).performClick();
        assertEquals(StayConnectedStep1.class.getName(), nextActivity());
        assertTrue(step2.isFinishing());
    }

    @Test
    public void smsWithThePinAddsTheAccountByItself() throws Exception {
        final StayConnectedStep2 step2 = open();
        // SMS_RECEIVED carries its messages as an array of raw PDUs under pdus. Here there is one
        // message from 15550001 whose text is the PIN.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { deliverPdu("15550001", PIN) });
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        // Nothing is typed. The activity ends itself once the PIN taken from the SMS text has been
        // checked, as the recorded form shows.
        waitFor(step2::isFinishing);
        assertEquals(PIN, requests.get("checkpinnumber.php").get("pinnumber"));
        assertTrue(PreferenceUtil.getbool("provisioning_done", false));
        assertEquals(StayConnectedManager.class.getName(), nextActivity());
    }

    @Test
    public void callbackCallFromThePinNumberAddsTheAccount() throws Exception {
        final StayConnectedStep2 step2 = open();
        TextView l2 = step2.findViewById(R.id.lable2);
        Spanned text = (Spanned) l2.getText();
        // Clicks the first clickable span in lable2's text. This asks the portal for a callback
        // and shows lable4.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(l2);
        assertTrue(shown(step2, R.id.lable4));
        final Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+199999" + PIN);
        // Waits until some receiver for PHONE_STATE is registered, since a broadcast sent earlier
        // would reach no one.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(ringing).isEmpty());
        // The callback request sends the stored country code 0039 as its prefix.
        assertEquals("0039", requests.get("requestcallback.php").get("prefix"));
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        waitFor(step2::isFinishing);
        assertEquals(PIN, requests.get("checkpinnumber.php").get("pinnumber"));
        assertEquals(StayConnectedManager.class.getName(), nextActivity());
    }

    @Test
    public void pinIsTakenFromEitherCallerPrefixOnly() throws Exception {
        StayConnectedStep2 step2 = open();
        // The user's own number lacks the expected prefix, so no PIN check may go out. The sleep
        // gives a wrongly sent request time to show up before the test asserts that there was
        // none.
        step2.handleincomingnumber("+393331234567");
        Thread.sleep(300);
        assertFalse(requests.containsKey("checkpinnumber.php"));
        // 00199999 is the other accepted form of the prefix, and the PIN 4321 is what follows it.
        step2.handleincomingnumber("00199999" + PIN);
        waitFor(() -> requests.containsKey("checkpinnumber.php"));
        assertEquals(PIN, requests.get("checkpinnumber.php").get("pinnumber"));
    }

    /** A GSM SMS-DELIVER PDU from an international number, the text in the 7-bit alphabet. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The sender length counts digits, not bytes: it is 8 for 15550001, though only 4 bytes
        // follow.
        out.write(from.length());
        out.write(0x91);
        // Digits go two to a byte with each pair swapped, and an odd count is padded with F. So
        // 15550001 becomes 51 55 00 10, and 123 would become 21 F3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x00);
        for (int i = 0; i < 7; i++) {
            out.write(0x62);
        }
        // The text length counts characters, not the packed bytes that follow.
        out.write(body.length());
        int acc = 0;
        int bits = 0;
        // Each character adds its low 7 bits above the bits already held, and whole bytes are
        // taken off the bottom. For example, 4321 (0x34 0x33 0x32 0x31) packs to B4 99 2C 06: 28
        // bits in 4 bytes.
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits go out as a last, partly filled byte; 4 are left for a four-character
        // text.
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
