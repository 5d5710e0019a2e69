/*
 * Runs a phone-number confirmation screen where a PIN reaches the server in one of three ways: the
 * user types it, an SMS carries it, or an incoming call carries it in the caller number. Each path
 * sends the PIN on a new thread and adds an account on success. The shared mode field, set by
 * showUI, picks one of three layouts (1 entry, 2 error, 3 done) and decides what the next button
 * does in onClick. The SMS receiver is registered in onCreate, and the call receiver only after a
 * successful call-back request; both are unregistered in onDestroy. Dialogs, toasts and layout
 * switches raised from worker-thread callbacks are posted through the Handler made in onCreate.
 */
package com.dalrara.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrara.R;
import com.dalrara.http.HttpPostListener;
import com.dalrara.http.HttpUtil;
import com.dalrara.http.JSonHelper;
import com.dalrara.service.DeviceStateReceiver;
import com.dalrara.ui.account.SipAccountHelper;
import com.dalrara.utils.Compatibility;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.PreferencesProviderWrapper;
import com.dalrara.utils.Util;

import org.json.JSONObject;

public class StayConnectedStep2 extends Activity implements View.OnClickListener {
    /**
     * Intent extra key for the phone number shown in the screen's messages; it is read once in
     * onCreate.
     */
    public static final String NUMBER = "number";
    private String number;
    TextView l1, l2, l3,l4;
    TextView e1, e2;

    TextView o1;

    EditText insertcode;
    ImageButton next;
    LinearLayout normalLayout, errorLayout, okLayout;

    /**
     * Screen state: 1 = PIN entry, 2 = error, 3 = account added. The text watcher and onClick read
     * it, and showUI changes it.
     */
    int mode = 1;
    /**
     * Created on the main thread in onCreate, so runnables posted from worker threads run on the
     * UI thread.
     */
    Handler handler;
    private PreferencesProviderWrapper prefProviderWrapper;
    public static String KEY_ACCOUNT_SETUP = "account_added";
    /**
     * Set by createDialog and cleared by dismiss, which onDestroy calls so no dialog outlives the
     * window.
     */
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.step2);
        this.number = getIntent().getStringExtra(NUMBER);
        this.normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
        this.errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        this.okLayout = (LinearLayout) findViewById(R.id.ok_layout);
        this.next = (ImageButton) findViewById(R.id.next_button);
        this.next.setOnClickListener(this);

        handler = new Handler();

        // Registered here and unregistered without a check in onDestroy, so these two calls must
        // stay paired.
        smsreceiver = new SmsReceiver();
        smsreceiver.register();

        this.prefProviderWrapper = new PreferencesProviderWrapper(this);
        l1 = (TextView) findViewById(R.id.lable1);
        l2 = (TextView) findViewById(R.id.lable2);
        l3 = (TextView) findViewById(R.id.lable3);
        l4 = (TextView) findViewById(R.id.lable4);
        e1 = (TextView) findViewById(R.id.elable1);
        e2 = (TextView) findViewById(R.id.elable2);

        o1 = (TextView) findViewById(R.id.olable1);

        this.insertcode = (EditText) findViewById(R.id.insert_code);
        this.insertcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // In mode 1 the next button is shown only while the field holds at least one
            // character; in modes 2 and 3 typing leaves the button as showUI set it.
            @Override
            public void afterTextChanged(Editable s) {
                if (mode == 1) {
                    int len = StayConnectedStep2.this.insertcode.getText().length();
                    if (len > 0) {
                        StayConnectedStep2.this.next.setVisibility(View.VISIBLE);
                    } else {
                        StayConnectedStep2.this.next.setVisibility(View.GONE);
                    }
                }
            }
        });

        this.l1.setText(Html.fromHtml("We have sent a SMS to your number<br/><b>" + number + "</b> with a confirmation code"));

        SpannableString text = new SpannableString("Click here we will try to call you.");

        l2.setText("");
        l2.append("If you have not received the PIN via SMS");
        l2.append("\n");

        StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        // This span only marks the clickable range; stripUnderlines later swaps it for
        // URLSpanNoUnderline, which carries the call-back action.
        ClickableSpan clickablespan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };

        // Only "Click here" is styled and clickable
        text.setSpan(clickablespan, 0, 11, 0);
        // The range is end-exclusive, so 0..11 covers the 10 characters of "Click here" plus the
        // following space.
        text.setSpan(bss, 0, 11, 0);
          ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.setp_go_back_color));
          text.setSpan(fcs, 0, 11,0);


        // The spans sit inside the appended SpannableString, and stripUnderlines finds them again
        // by scanning the whole TextView text.
        l2.append(text);
        // Without LinkMovementMethod, taps would never reach a ClickableSpan's onClick.
        l2.setMovementMethod(LinkMovementMethod.getInstance());
        stripUnderlines(l2,text);


        this.l3.setText(Html.fromHtml("<b>Wrong Number? Try again</b>"));
        this.l3.setClickable(true);
        this.l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here runs onDestroy, which unregisters the receivers before step 1
                // starts over.
                Intent intent = new Intent(StayConnectedStep2.this, StayConnectedStep1.class);
                startActivity(intent);
                finish();
            }
        });


        this.e1.setText(Html.fromHtml("Unfortunately it seems there's a trouble<br/> to config your account with the number<br/><b> "
                + number + "</b>. Please try again jumping<br/> to step 1."));
        this.e2.setClickable(true);
        this.e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StayConnectedStep2.this, StayConnectedStep1.class);
                startActivity(intent);
                finish();
            }
        });

        this.o1.setText(Html.fromHtml("Great! You are now able to unleash the<br/> the power of mcell 5G network on your<br/>Spacephone, active on the number<br/><b> "
                + number + "</b>."));
    }

    /**
     * Strips the underlines from ClickableSpans so that it doesn't look like a hyperlink.
     */
    private void stripUnderlines(TextView c, SpannableString span) {
       // The cast holds because TextView.append stores its text as an Editable, which is
       // Spannable.
       Spannable s = (Spannable) c.getText();
        ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
        // Each ClickableSpan's start and end are saved before removal, so the replacement span and
        // the colour span cover exactly the same characters.
        for (ClickableSpan span1 : spans) {
            int start = s.getSpanStart(span1);
            int end = s.getSpanEnd(span1);
            s.removeSpan(span1);
           span1 = new URLSpanNoUnderline(span);
            s.setSpan(span1, start, end,0);
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.setp_go_back_color));
            s.setSpan(fcs, start, end, 0);
        }
        // Setting the text again makes the TextView show the replaced spans.
        c.setText(s);
    }

    /**
     * ClickableSpan drawn without an underline; a tap clears the view background, shows l4 and
     * asks the server for a call-back on a worker thread.
     */
    private class URLSpanNoUnderline extends ClickableSpan {
        public URLSpanNoUnderline(SpannableString span) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // super applies the link colour and underline first, and only the underline is turned
            // off afterwards.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View v) {
            v.invalidate();
            // setBackground exists from API 16 (JELLY_BEAN) on; older versions need
            // setBackgroundDrawable.
            if(Compatibility.isCompatible(Build.VERSION_CODES.JELLY_BEAN))
            {
                v.setBackground(new ColorDrawable(Color.TRANSPARENT));
            }
            else
            {
                v.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            StayConnectedStep2.this.l4.setVisibility(View.VISIBLE);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Phone and country code come from the stored profile, not from this screen's
                    // number extra.
                    final String phone = PreferenceUtil.getprofile("phone_number", "");
                    final String prefix = PreferenceUtil.getprofile("country_code", "");
                    HttpUtil.requestcallback(prefix, phone, new HttpPostListener() {

                        @Override
                        public void onSuccess(String result) {
                            // A screen already destroyed would never unregister the receiver.
                            if (isDestroyed()) {
                                return;
                            }
                            // Any receiver left by an earlier tap is unregistered first, so
                            // repeated taps never keep two registered at once.
                            if(callreceiver!=null) {
                                unregisterReceiver(callreceiver);
                                callreceiver=null;
                            }
                           // Listens for the incoming call whose number carries the PIN; see
                           // handleincomingnumber.
                           callreceiver=new CallReceiver();
                           callreceiver.register();
                        }

                        @Override
                        public void onError() {
                         // The callback runs off the main thread, so building and showing the
                         // dialog is posted to the handler.
                         handler.post(new Runnable()
                                      {
                                          @Override
                                          public void run() {
                                              new AlertDialog.Builder(StayConnectedStep2.this)
                                                      .setTitle("Error")
                                                      .setMessage("There is an error in communicating with server." +
                                                              " Please check your internet connection and try again")
                                                      .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int whichButton) {

                                                          }
                                                      })


                                                      .show();
                                          }
                                      }

                         );

                        }
                    });
                }
            });
            t.start();

        }
    }

    @Override
    public void onClick(View v) {
        // In mode 3 the application context starts the next screen; a non-Activity context needs
        // FLAG_ACTIVITY_NEW_TASK for that. This screen then closes.
        if (this.mode == 3) {
            Intent i = new Intent(App.getinstance(), StayConnectedManager.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getinstance().startActivity(i);
            finish();
        } else if (this.mode == 1) {
            final String code = this.insertcode.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(getApplicationContext(), "Enter PIN Code", Toast.LENGTH_SHORT).show();
            } else {

                // The button is hidden so a second tap cannot send another request while this one
                // is running.
                v.setVisibility(View.GONE);

                hideKeyboard();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A "success" of 1 adds the account, calls DeviceStateReceiver and shows
                        // mode 3. Any other value shows mode 2 with the server's description. A
                        // parse failure, such as a missing "success" key, shows mode 2 with a
                        // generic toast.
                        HttpUtil.pinvalidation(code, new HttpPostListener() {
                            @Override
                            public void onSuccess(String result) {
                                try{
                                    JSONObject plaindata = new JSONObject(result);
                                   final int success=plaindata.getInt("success");
                                    if(success==1) {
                                        SipAccountHelper.addAccount(getApplicationContext(),plaindata,prefProviderWrapper,false);

                                        DeviceStateReceiver.ondevicerebbot(prefProviderWrapper,DeviceStateReceiver.FROM_OTHER);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUI(3);
                                            }

                                        });
                                    } else {
                                        final String description = JSonHelper.getString(plaindata, "description");
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUI(2);
                                                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }catch (Exception e)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            v.setVisibility(View.VISIBLE);
                                            showUI(2);
                                            Toast.makeText(getApplicationContext(),"There is an error in response.",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onError() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.setVisibility(View.VISIBLE);
                                        showUI(2);
                                        Toast.makeText(getApplicationContext(), "There is an error in communicating with server", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });
                    }
                });
                t.start();
            }
        }
    }


    /**
     * Stays null until a call-back request succeeds, which is why onDestroy checks it before
     * unregistering.
     */
    private CallReceiver callreceiver;


    class CallReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            // A high priority places this receiver early when a broadcast is delivered in order.
            filter.setPriority(99999);
            registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Only RINGING acts; OFFHOOK and IDLE are received but ignored. A null incoming number
            // is skipped, since handleincomingnumber needs a string.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (number != null) {
                    handleincomingnumber(number);
                }

            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

            }

        }

    }

    @Override
    protected void onDestroy() {
        // smsreceiver is registered in every onCreate, while callreceiver exists only after a
        // call-back request, hence the null check.
        unregisterReceiver(smsreceiver);
        if(callreceiver!=null)
        {
            unregisterReceiver(callreceiver);
        }
        dismiss();
        super.onDestroy();
    }




    /**
     * Sends an SMS-derived PIN with no tap needed. A "success" of -1 shows the server's
     * description. A value of 1 stores lowband, calls Compatibility.updateCodePrefrences, adds the
     * account and finishes. Other values, parse exceptions and network errors are dropped
     * silently, leaving manual entry available.
     */
    private void autodetect(final String code) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpUtil.pinvalidation(code, new HttpPostListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            JSONObject plaindata = new JSONObject(result);
                            final int success = plaindata.getInt("success");
                            if(success==-1)
                            {
                                 final String description=plaindata.getString("description");
                                 handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         Toast.makeText(getApplicationContext(),description,Toast.LENGTH_SHORT).show();
                                     }
                                 });

                            } else if (success == 1) {

                                final int lowband=JSonHelper.getInt(plaindata,"lowband");
                                PreferenceUtil.setprofile("lowband",lowband);
                                Compatibility.updateCodePrefrences(App.getinstance().prefWrapper);

                                SipAccountHelper.addAccount(getApplicationContext(), plaindata,prefProviderWrapper,true);
                                finish();
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });
        t.start();
    }

    /**
     * The dialog is kept in progDialog so that dismiss can close it later.
     */
    private void createDialog(String message) {
        progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(message);
        progDialog.show();
    }

    private void dismiss() {
        // Only a dialog that is still showing is dismissed and cleared; otherwise the reference is
        // left as it is.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

    /**
     * Stores the mode and shows exactly one of the three layouts, with next visible in modes 1 and
     * 3 and hidden in mode 2. It touches views, so worker threads reach it through the handler.
     */
    private void showUI(int mode) {
        this.mode = mode;
        if (mode == 1) {
            this.next.setVisibility(View.VISIBLE);
            this.errorLayout.setVisibility(View.GONE);
            this.okLayout.setVisibility(View.GONE);
            this.normalLayout.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            this.next.setVisibility(View.GONE);
            this.normalLayout.setVisibility(View.GONE);
            this.okLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
        } else if (mode == 3) {
            this.next.setVisibility(View.VISIBLE);
            this.normalLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.GONE);
            this.okLayout.setVisibility(View.VISIBLE);
        }
    }

    private SmsReceiver smsreceiver;

    class SmsReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(99999);
            registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only the first PDU is decoded, so only the first part of a multipart message is
            // checked.
            if (extras != null && extras.containsKey("pdus")) {
                Object[] pdus = (Object[]) extras.get("pdus");
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
                final String senderNumber = sms.getOriginatingAddress();
                prefProviderWrapper.setPreferenceStringValue("sms",senderNumber);
                final String message = sms.getDisplayMessageBody();

                // The body is treated as a PIN only when the sender is non-empty and Util.validint
                // accepts it. The broadcast is then aborted, so lower-priority receivers do not
                // get it.
                if (!TextUtils.isEmpty(senderNumber)&&Util.validint(message)) {
                    autodetect(message);
                    abortBroadcast();
                    setResultData(null);
                }
            }
        }
    }


    /**
     * Runs on its own thread. The caller number counts as a PIN carrier only if it starts with one
     * of the two prefixes; any other number is ignored.
     */
    void handleincomingnumber(final String number) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The PIN is carried in the caller number after a fixed prefix
                if(number.startsWith("00199999")||number.startsWith("+199999"))
                {
                    String code="";
                    if(number.startsWith("00199999"))
                    {
                         // For example, "0019999912345" minus the 8-character prefix gives
                         // "12345", while "+19999912345" minus the 7-character "+199999" gives the
                         // same code.
                         code=getcodefromnumber(number,"00199999");
                    }else
                    {
                        code=getcodefromnumber(number,"+199999");
                    }
                    // Only a "success" of 1 acts, as in autodetect, but with no toast for -1;
                    // errors and exceptions are dropped silently.
                    HttpUtil.pinvalidation(code, new HttpPostListener() {
                        @Override
                        public void onSuccess(String result) {

                            try {


                                final JSONObject plaindata = new JSONObject(result);

                                final int success = plaindata.getInt("success");


                                if (success == 1) {

                                    final int lowband = JSonHelper.getInt(plaindata, "lowband");
                                    PreferenceUtil.setprofile("lowband", lowband);
                                    Compatibility.updateCodePrefrences(App.getinstance().prefWrapper);
                                      SipAccountHelper.addAccount(getApplicationContext(), plaindata,prefProviderWrapper,true);
                                      finish();
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
            }
        });
        t.start();
    }
     /**
      * Returns everything after start.length() characters without checking the prefix itself. A
      * number shorter than start throws StringIndexOutOfBoundsException, so callers test
      * startsWith first.
      */
     String getcodefromnumber(String number,String start)
    {
        String code=number.substring(start.length(),number.length());
        return code;
    }
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the PIN field's window token; flag 0 hides the keyboard unconditionally.
        imm.hideSoftInputFromWindow(insertcode.getWindowToken(), 0);
    }


}
