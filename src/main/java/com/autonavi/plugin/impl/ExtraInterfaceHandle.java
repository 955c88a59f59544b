/*
 * Runs the JSON commands that SymevoPluginBinder.extraInterface passes on for any code other than
 * AutoBaseInfo. A string "code" selects a test photo intercept, a copy of the host's database to
 * external storage followed by a traffic log and hand-off to TrafficManager, or a copy of a plugin
 * APK into the host's update folder.
 */
package com.autonavi.plugin.impl;

import android.net.TrafficStats;
import android.os.Binder;
import android.util.Log;

import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.TrafficManager;
import com.autonavi.socolsdk.utils.FileUtils;
import com.autonavi.socolsdk.utils.ToolUtils;

import java.io.File;

import org.json.JSONObject;

public class ExtraInterfaceHandle {
    public void handleMessage(String extra) {
        try {
            JSONObject dataJSON = ToolUtils.getJSONObject(extra);
            // Unparseable input is dropped silently, with nothing logged.
            if(dataJSON == null)
                return;
            if(dataJSON.has("code")) {
                String cmd = dataJSON.getString("code");
                // Each check is a separate if, and a code that matches none of them does nothing.
                if(cmd.equals("AutoDemoTest")) {
                    Symevo.getInstance().testInterceptPhoto("Intercept", 100);
                }
                // The copies touch the host's private folder: only the host, which runs under this uid, may ask.
                if(cmd.equals("CopySymevoDB") && Binder.getCallingUid() == android.os.Process.myUid()) {
                    FileUtils.fileChannelCopy(new File("/data/data/com.autonavi.auto/symevo.db"), new File("/sdcard/symevo/symevo.db"));

                    // TrafficStats reports bytes since boot for this uid, so the logged sum covers
                    // the whole app, not just this copy.
                    long RX = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                    long TX = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                    Log.i("Symevo", "API流量消耗 = " + (RX+TX));
                    TrafficManager.getInstance().handleTraffic();
                }
                if(cmd.equals("CopySymevoPlugin") && Binder.getCallingUid() == android.os.Process.myUid()) {
                    FileUtils.fileChannelCopy(new File("/sdcard/symevo/SymevoPlugin.apk"), new File("/data/data/com.autonavi.auto/app_module/update/UpdateSymevo.apk"));
                }
            }
        } catch (Exception e) {
            // Any failure, including a JSONException or a failed copy, is only printed, and the
            // remaining checks are skipped.
            e.printStackTrace();
        }
    }
}
