package com.autonavi.socolsdk;

import android.app.Application;
import android.os.Environment;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.autonavi.socolsdk.business.SymevoConfigure;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.traffic.TrafficController;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import example.HostExample;
import standins.Backend;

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

    /** Points the plug-in at the backend, registers and takes the traffic allowance, as at start-up. */
    public static void register(Backend backend) throws Exception {
        Symevo.setNativeConfig("RegisterUrl", backend.url(Backend.REGISTER));
        Symevo.setNativeConfig("TrafficUploadUrl", backend.url(Backend.TRAFFIC));
        Symevo.setNativeConfig("LogUploadUrl", backend.url(Backend.UPLOAD));
        Symevo.setNativeConfig("EventUploadUrl", backend.url(Backend.EVENTS));
        SymevoRequest.registerApp(SymevoConfigure.getRegisterUrl(), "uuid=u5&channelID=" + PluginChannelInfo.getChannelId());
        CountDownLatch done = new CountDownLatch(1);
        TrafficController.uploadTrafficInfo(RuntimeEnvironment.getApplication(), SymevoConfigure.getUploadTrafficUrl(),
                "token=" + SymevoPhoneInfo.getToken(), (result, size) -> done.countDown());
        done.await(10, TimeUnit.SECONDS);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Cuts short the 5 s wait of a reboot under way (the process then ends); false if none is. */
    public static boolean endRestarter() throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if (e.getClassName().equals("com.autonavi.plugin.PluginManager$1")) {
                        t.getKey().interrupt();
                        t.getKey().join(2000);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
