package com.zallalor.util;

import android.util.Log;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Loads lib&lt;name&gt;.so. A missing library is logged and reported as false, so the calling
     * class still loads; its native methods then fail when called.
     */
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary " + name + " failed", e);
            return false;
        }
    }
}
