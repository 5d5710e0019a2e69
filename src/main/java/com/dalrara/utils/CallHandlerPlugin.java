package com.dalrara.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the call handlers found among the installed packages; emptied when a package comes or goes.
 */
public class CallHandlerPlugin {

    private static final Map<String, String> CACHE = new HashMap<String, String>();

    public static void clearAvailableCallHandlers() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
