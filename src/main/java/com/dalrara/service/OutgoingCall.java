package com.dalrara.service;

/**
 * Calls the app dials itself (forwarding codes) that the outgoing-call handling lets pass.
 */
public class OutgoingCall {

    public static String ignoreNext = "";
}
