/*
 * Classifies the active network from ConnectivityManager into the small code that getAPNType
 * returns; checkNet reduces that code to connected or not.
 */
package com.autonavi.socolsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtils {

    /**
     * 0: no connected network, 1: 2G, 2: 3G, 3: 4G (5G included), 4: Wi-Fi. A connected mobile
     * network of unknown generation counts as 2G; other link types (Ethernet, Bluetooth) count as 0.
     */
    public static int getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network, or one that is still connecting gives 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi returns before the subtype is read, since only mobile subtypes are telephony
        // network types.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        // Any connected link that is neither Wi-Fi nor mobile reaches this return.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // The subtype is a TelephonyManager.NETWORK_TYPE_* value, e.g. NETWORK_TYPE_EDGE or
        // NETWORK_TYPE_UNKNOWN falls to default and gives 1.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // These case labels are compile-time constants inlined into the switch, so no
            // SDK-level check is needed at run time.
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * True when getAPNType finds a connected network.
     */
    public static boolean checkNet(Context context) {
        // Every code other than 0 means connected, Wi-Fi included.
        return getAPNType(context) != 0;
    }
}
