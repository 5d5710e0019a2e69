/*
 * Gets the SIM information from DualSimManager, using the application as the context.
 */
package com.dalrara.utils;

import com.dalrara.dualsimapi.DualSimManager;
import com.dalrara.models.SimInfo;
import com.dalrara.ui.App;

public class SimUtil {

    public static SimInfo getsimInfo() {
        return DualSimManager.getSimOperatorName(App.getinstance());
    }
}
