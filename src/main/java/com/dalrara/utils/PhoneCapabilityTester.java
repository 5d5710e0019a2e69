package com.dalrara.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the phone capabilities found among the installed packages; emptied when a package comes or goes.
 */
public class PhoneCapabilityTester {

    private static final Map<String, String> CACHE = new HashMap<String, String>();

    public static void deinit() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
