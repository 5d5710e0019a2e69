package com.dalrara.api;

import android.net.Uri;

public class SipUri {

    /**
     * Escapes the user part of a SIP URI: the unreserved characters and those RFC 3261 allows in a
     * user part stay, every other one becomes %XX.
     */
    public static String encodeUser(String user) {
        return Uri.encode(user, "&=+$,;?/");
    }
}
