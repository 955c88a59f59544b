/*
 * Keeps a running download-traffic total in a private SharedPreferences file, so the total
 * outlives the process. Callers add amounts with addTraffic and take the total with getAndClear,
 * which resets it to zero. All reads and writes lock on the class monitor.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.update.DownLoader;

/**
 * 类描述:记录SDK内下载总流量
 */
public class DownloadTrafficCounter {
    private static final String Shared_Preference_Name = "traffic";
    private static final String KEY = "Download_Traffic_Counter";

    /**
     * This read-then-write runs under the class lock, so two concurrent adds cannot both read the
     * same old value and lose one increment.
     */
    public static synchronized void addTraffic(long traffic) {
        long old = getTrafficCount();
        setTrafficCount(old + traffic);
    }

    public static long getAndClear() {
        // While a download is running this returns 0 and leaves the stored count untouched, so
        // that traffic is reported on a later call.
        if (DownLoader.isDownloading()) {
            //下载中
            return 0;
        } else {
            long old = 0;
            // Locks the same class monitor as the synchronized static methods, so no addTraffic
            // can run between reading the count and resetting it.
            synchronized (DownloadTrafficCounter.class) {
                old = getTrafficCount();
                setTrafficCount(0);
                return old;
            }
        }
    }

    private static synchronized void setTrafficCount(long count) {
        SharedPreferences sharedPreferences = SymevoPluginApplication
                .getInstance().getApplicationContext()
                .getSharedPreferences(Shared_Preference_Name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(KEY, count).apply();
    }

    private static long getTrafficCount() {
        SharedPreferences sharedPreferences = SymevoPluginApplication
                .getInstance().getApplicationContext()
                .getSharedPreferences(Shared_Preference_Name, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(KEY, 0);
    }
}
