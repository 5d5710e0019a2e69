package com.dalrara.wifi.aggregator;

/**
 * One hotspot of the portal's list, as the map shows it.
 */
public class HotSpotInfo {
    public double lat;
    public double lng;
    public String title;
    public String placeName;
    public String ssid;
    public String macaddress;
    public String key_mgmt;
    public String comments;
    public String network;
}
