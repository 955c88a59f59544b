/*
 * Holds the intent action strings of Android's Wi-Fi state, Wi-Fi enabled-state and
 * connectivity-change broadcasts.
 */
package com.autonavi.socolsdk.models;

public class SymevoActions {
    public static final String ACTION_STATE_CHANGE
            = "android.net.wifi.STATE_CHANGE";
    public static final String ACTION_WIFI_CHANGE
            = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String ACTION_NET_CHANGE
            = "android.net.conn.CONNECTIVITY_CHANGE";
}
