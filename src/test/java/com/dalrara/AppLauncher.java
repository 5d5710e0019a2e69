/*
 * Drives the app under Robolectric with a faked phone identity, walks from each started activity
 * to the next, and saves a PNG of every screen and every new dialog. launch sets up the phone, the
 * permissions and an optional location, then loops: it builds the activity, settles, snaps, and
 * lets act fill in the registration steps and return the next started Intent. settle pumps the
 * main looper around a real sleep and prints new toasts. snap lays out views that have no size yet
 * at 320 pixels wide before drawing them. shot and toasts are counters shared across calls.
 */
package com.dalrara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app the way a person would, on the supported phone, and writes a PNG of each screen
 * it shows under target/screens/. Not a test: run it by name,
 * mvn test -Dtest=AppLauncher -Dportal.url=http://127.0.0.1:8080/ [-Dphone=NUMBER] [-Dpin=PIN] [-Dcountry=it]
 * With -Dphone it types the number into both fields of step 1 and taps Next; with -Dpin it types the
 * PIN into step 2 and taps Next (-Dsms=FILE: the PIN of the last SMS the portal stand-in printed there). The phone's SIM is from -Dcountry (default it) and -Diccid.
 * -Dstart=CLASS starts that activity instead of the launcher one; -Dlocation=LAT,LNG is the
 * device's last known location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The folder is relative to the working directory, and launch creates it before any snap.
     */
    private final File screens = new File("target/screens");
    /**
     * Numbers the screenshots in the order they are taken, e.g. the third becomes 03-<name>.png.
     */
    private int shot;
    /**
     * Holds the toast count already printed, so settle only prints toasts shown since then.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        ShadowBuild.setModel("Space Phone 5G");
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM country, serial number and operator can be overridden by system properties. The
        // subscriber id and device id are fixed.
        phone.setSimCountryIso(System.getProperty("country", "it"));
        phone.setSimSerialNumber(System.getProperty("iccid", "8939880000000000002"));
        phone.setSubscriberId("222880000000002");
        phone.setSimOperatorName(System.getProperty("operator", "mCell"));
        phone.setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        screens.mkdirs();
        if (System.getProperty("location") != null) {
            // Expects "LAT,LNG" with dot decimals. A value without a comma fails at latLng[1].
            String[] latLng = System.getProperty("location").split(",");
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(latLng[0]));
            here.setLongitude(Double.parseDouble(latLng[1]));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        // With no start property this is the launcher activity's intent. Otherwise it is an
        // explicit intent to the named class.
        Intent next = System.getProperty("start") == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, System.getProperty("start"));
        // At most ten screens are visited. The walk ends early once act finds no started activity.
        for (int i = 0; next != null && i < 10; i++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(1);
            // An activity that finished during setup is not captured, but act still looks for
            // whatever it started.
            if (!activity.isFinishing()) {
                snap(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            }
            next = act(activity);
        }
    }

    /** Plays the user's part on the screen, then waits for the screen it leads to. */
    private Intent act(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        String phone = System.getProperty("phone");
        String pin = System.getProperty("pin");
        // Read only when no pin is given. Each match overwrites the last one, so the final "SMS to
        // ...: digits" line in the file wins.
        if (pin == null && System.getProperty("sms") != null) {
            Matcher sms = Pattern.compile("SMS to \\S+: (\\d+)").matcher(
                    new String(Files.readAllBytes(Paths.get(System.getProperty("sms"))), StandardCharsets.UTF_8));
            while (sms.find()) {
                pin = sms.group(1);
            }
        }
        // Both fields get the same number, and the filled screen is saved before Next is tapped.
        if (name.equals("StayConnectedStep1") && phone != null) {
            type(activity, R.id.phone_no, phone);
            type(activity, R.id.confirm_phone_no, phone);
            snap(activity.getWindow().getDecorView(), name + "-filled");
            activity.findViewById(R.id.next_button).performClick();
        } else if (name.equals("StayConnectedStep2") && pin != null) {
            type(activity, R.id.insert_code, pin);
            activity.findViewById(R.id.next_button).performClick();
            // Waits up to 100 settles, about ten seconds, for normal_layout to stop being visible.
            for (int t = 0; t < 100 && activity.findViewById(R.id.normal_layout).getVisibility() == View.VISIBLE; t++) {
                settle(1);
            }
            snap(activity.getWindow().getDecorView(), name + "-answer");
            // Next is tapped a second time only when ok_layout is showing.
            if (activity.findViewById(R.id.ok_layout).getVisibility() == View.VISIBLE) {
                activity.findViewById(R.id.next_button).performClick();
            }
        }
        // Remembered so that a dialog already showing before this point is not saved again.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Polls for about ten seconds. The first started activity is returned, and each newly
        // showing dialog is saved once.
        for (int t = 0; t < 100; t++) {
            settle(1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                snap(dialog.getWindow().getDecorView(), name + "-dialog");
                shown = dialog;
            }
        }
        // Returning null ends the loop in launch.
        return null;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // settle(0) runs the main-looper work that the text change posted, without sleeping.
        settle(0);
    }

    /** Runs the posted work, gives the app's own threads the given tenths of a second, and prints a new toast. */
    private void settle(int tenths) {
        // The looper is idled before and after the sleep, so work that background threads post
        // during the sleep runs in the second idle.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(tenths * 100L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void snap(View root, String name) throws Exception {
        // A dialog window or a view not yet laid out has width 0. It is measured at exactly 320
        // pixels wide and its natural height.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // createBitmap rejects a zero size, so a view that measures zero high cannot be saved.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        // Closed in finally, so a failed compress does not leave the file open.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file);
    }
}
