package com.autonavi.socolsdk;

import android.app.Application;
import android.os.Environment;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.Closeable;
import java.lang.reflect.Field;

import example.HostExample;

/**
 * A test stands for one run of the plug-in's process, but the JVM keeps the process-wide singletons
 * (an earlier test's context, log streams, check times) from test to test: fresh() drops them as a
 * new process starts without them; start() then loads the plug-in as the host does.
 */
public final class PluginProcess {

    private static final String[] STATICS = {"socolsdk.Symevo#symevo", "socolsdk.log.LogManager#logManager",
            "socolsdk.log.LogManager#logStream", "socolsdk.log.LogManager#errorLogStream",
            "socolsdk.log.LogUploader#mInstance", "socolsdk.update.UpdateManager#instance",
            "plugin.performance.PerformanceManager#instance", "socolsdk.business.SymevoLocationManager#mInstance",
            "socolsdk.business.TrafficManager#mInstance", "socolsdk.traffic.TrafficController#sharedPreferences",
            "socolsdk.traffic.TrafficController#canUseFlowFromServer"};

    public static Application fresh() throws Exception {
        for (String s : STATICS) {
            Object old = set(s, null);
            if (old instanceof HandlerThread) {
                ((HandlerThread) old).quitSafely();
            } else if (old instanceof Closeable) {
                ((Closeable) old).close();
            }
        }
        set("socolsdk.log.LogManager#logEncryptKey", "SYMEVO");
        set("socolsdk.log.LogManager#keyBytes", "SYMEVO".getBytes("UTF-8"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication();
    }

    private static Object set(String s, Object value) throws Exception {
        Field f = Class.forName("com.autonavi." + s.split("#")[0]).getDeclaredField(s.split("#")[1]);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, old instanceof Long ? (Object) 0L : value);
        return old;
    }

    public static Application start() throws Exception {
        Application app = fresh();
        HostExample.loadAndBind(app);
        return app;
    }
}
