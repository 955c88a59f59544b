package com.zallalor.util;

import android.app.Application;

public class Utils {

    /**
     * The running Application, read from the hidden ActivityThread.currentApplication(); null
     * before the application exists or when the call is not reachable.
     */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
