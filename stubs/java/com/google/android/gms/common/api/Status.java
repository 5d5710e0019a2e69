/*
 * Stand-in for Google Play services (a device service and a map renderer that cannot run here):
 * only the members the two map activities call, doing the plain work they need.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
