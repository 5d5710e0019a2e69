/*
 * Checks start-up wiring: the application object and its helpers exist, Splash finishes and hands
 * over to the first registration step or the manager according to the provisioning flag, and the
 * package exposes Splash as its launch activity plus a separate launcher entry for the hotspot
 * map.
 */
package com.dalrara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalrara.AppTestBase;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.wifi.aggregator.ShowMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AppStartTest extends AppTestBase {

    /**
     * A fresh Splash is built on each call, so the route reflects the preferences at that moment;
     * Splash must finish itself, and the class of the next activity it started is returned.
     */
    private static String routeFromSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void hostCreatesAppAndSplashRoutesByProvisioning() {
        App app = App.getinstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(app.mHandler);
        assertNotNull(app.prefProviderWrapper);
        assertNotNull(app.prefWrapper);

        assertEquals(StayConnectedStep1.class.getName(), routeFromSplash());
        PreferenceUtil.setbool("provisioning_done", true);
        // With provisioning_done stored, the route switches from the registration step to the
        // manager.
        assertEquals(StayConnectedManager.class.getName(), routeFromSplash());
    }

    @Test
    public void splashLaunchesFirstAndTheHotspotMapHasItsOwnLauncherEntry() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // getLaunchIntentForPackage returns the package's main launcher activity, which must be
        // Splash even though the map has a launcher entry of its own.
        assertEquals(Splash.class.getName(), pm.getLaunchIntentForPackage("com.dalrara").getComponent().getClassName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalrara"), 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(ShowMapActivity.class.getName()));
    }
}
