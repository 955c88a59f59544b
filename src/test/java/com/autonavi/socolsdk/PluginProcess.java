/*
 * Resets the process-wide state a plug-in test relies on, so each test starts in what looks like a
 * newly started plug-in process. fresh first ends any restart thread still running. It then clears
 * Robolectric's record of killed processes. Next it uses reflection to null each listed static
 * field, shutting down or closing whatever the field held, and it reseeds the two log key fields.
 * start calls fresh, hands the backend to RegisterPhoneTest.start and, when given a backend,
 * registers and waits for success. endRestarter waits for a restart thread to appear and ends it.
 */
package com.autonavi.socolsdk;

import android.app.Application;
import android.os.Environment;
import android.os.HandlerThread;

import com.autonavi.plugin.impl.RegisterPhoneTest;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import example.HostExample;
import standins.Backend;

/**
 * A fresh plug-in process: besides what RegisterPhoneTest.start drops, the log, upload, update and
 * performance singletons (an earlier test's context, log streams, key, check time) go.
 */
public final class PluginProcess {

    /**
     * Each entry is a class path below com.autonavi, a '#', then a static field name; set splits
     * on that '#'.
     */
    private static final String[] STATICS = {"socolsdk.log.LogManager#logManager", "socolsdk.log.LogManager#logStream",
            "socolsdk.log.LogManager#errorLogStream", "socolsdk.log.LogUploader#mInstance",
            "socolsdk.update.UpdateManager#instance", "plugin.performance.PerformanceManager#instance"};

    public static Application fresh() throws Exception {
        // Ending the restart thread comes before clearing the killed-process record, because
        // ending it lets it kill the process; in the other order that kill would stay on this
        // test's record.
        end(restarters());  // an earlier test's reboot
        ShadowProcess.clearKilledProcesses();
        for (String s : STATICS) {
            // set hands back the value the field held, so the old instance can be shut down once
            // nothing static points to it any more.
            Object old = set(s, null);
            // HandlerThread is tested first; quitSafely lets messages already queued run before
            // its looper stops.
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

    /** Started by the host; with a backend, registered against it. */
    public static Application start(Backend backend) throws Exception {
        fresh();
        ISocolAidlInterface plugin = RegisterPhoneTest.start(backend);
        if (backend != null) {
            plugin.registerPhone("uuid-5", "C0123");
            // await's result is ignored here, so a registration that never completes only shows up
            // in the caller's own assertions.
            HostExample.await(() -> SymevoPhoneInfo.isRegistered);
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads and then overwrites a static field by reflection, with setAccessible allowing private
     * fields. For example, "socolsdk.log.LogManager#logStream" loads
     * com.autonavi.socolsdk.log.LogManager and its logStream field.
     */
    private static Object set(String s, Object value) throws Exception {
        Field f = Class.forName("com.autonavi." + s.split("#")[0]).getDeclaredField(s.split("#")[1]);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    /**
     * Collects every live thread whose current stack has a frame in PluginManager$1, the class
     * these helpers treat as the restart code.
     */
    private static List<Thread> restarters() {
        List<Thread> found = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("com.autonavi.plugin.PluginManager$1")) {
                    found.add(t.getKey());
                }
            }
        }
        return found;
    }

    /**
     * Interrupts each thread and waits up to 2 s for it, one after another. The result tells
     * whether any thread was found, not whether each one actually finished.
     */
    private static boolean end(List<Thread> restarters) throws InterruptedException {
        for (Thread t : restarters) {
            t.interrupt();
            t.join(2000);
        }
        return !restarters.isEmpty();
    }

    /** Cuts short the 5 s wait of a reboot under way (the process then ends); false if none is. */
    public static boolean endRestarter() throws InterruptedException {
        // Tries up to 500 times, 10 ms apart, about 5 s in all, because the restart thread may not
        // exist yet when this is called; the sleep sits in the update clause, so it only runs
        // after a miss.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            if (end(restarters())) {
                return true;
            }
        }
        return false;
    }
}
