package com.dalrara.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the number rewriters found among the installed packages; emptied when a package comes or goes.
 */
public class RewriterPlugin {

    private static final Map<String, String> CACHE = new HashMap<String, String>();

    public static void clearAvailableRewriters() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
