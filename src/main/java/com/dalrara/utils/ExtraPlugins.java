package com.dalrara.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the dynamic plugins found among the installed packages; emptied when a package comes or goes.
 */
public class ExtraPlugins {

    private static final Map<String, String> CACHE = new HashMap<String, String>();

    public static void clearDynPlugins() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
