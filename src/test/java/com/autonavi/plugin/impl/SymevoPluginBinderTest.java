/*
 * Drives the binder calls a host makes after a fresh start(): extraInterface commands,
 * picture-upload consent with its buffered tasks, and the dispatch of host callbacks. Before each
 * test a new Backend is made, the plug-in is started against it and a Host is registered. Host
 * records every callback it gets as a string, so the tests compare event lists. tasks() counts the
 * non-empty entries in the stored upload task buffer.
 */
package com.autonavi.plugin.impl;

import static com.autonavi.plugin.impl.RegisterPhoneTest.start;
import static example.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.Backend;
import standins.ShadowSymevo;

/** The binder's jobs as the host calls them: extraInterface, picture-upload consent, host callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SymevoPluginBinderTest {

    /** The host's callback: keeps what the plug-in tells it. */
    public static class Host extends ISocolAidlCallback.Stub {
        /**
         * The list takes concurrent adds, since the plug-in may call back from its own threads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public void extraInterface(String extra) throws RemoteException { events.add(extra); }
        public void onPictureUpload() throws RemoteException { events.add("onPictureUpload"); }
        public void onPictureUploadFinish(int result) { events.add("finish " + result); }
        public void onCloseSymevoService() { events.add("close"); }
        public void setSymevoRunning(boolean running) throws RemoteException { events.add("running " + running); }
        public void setVideoFlag(boolean good) { events.add("video " + good); }
        public void onRequestUnbindSymevo() { events.add("unbind"); }
    }

    /** A host callback whose process has gone away; it sorts first in the plug-in's callback list. */
    static class GoneHost extends Host {
        /**
         * The lowest possible hash places this callback first in the plug-in's list. The dead
         * callback is therefore reached before the live one, and delivery to the live one shows
         * the plug-in goes on past the failure.
         */
        @Override public int hashCode() { return Integer.MIN_VALUE; }
        /**
         * DeadObjectException is what a binder call into a process that has died throws. Only the
         * two callbacks the tests trigger are overridden.
         */
        @Override public void extraInterface(String extra) throws RemoteException { throw new DeadObjectException(); }
        @Override public void onPictureUpload() throws RemoteException { throw new DeadObjectException(); }
    }

    /**
     * A task with one match entry whose filter is false; each such input adds one entry to the
     * upload task buffer.
     */
    private static final String TASK = "{\"matchResult\":[{\"beginTime\":1,\"endTime\":2,\"filter\":false}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Backend backend;
    private ISocolAidlInterface plugin;

    @Before
    public void bind() throws Exception {
        backend = new Backend();
        // start() clears the plug-in statics, so every test here begins unregistered with its own
        // backend.
        plugin = start(backend);
        plugin.registerCallback(host);
    }

    @After
    public void end() {
        backend.stop();
    }

    @Test
    public void autoBaseInfoIsStoredAndSentAtTheNextRegistration() throws Exception {
        // Each field of info is stored on its own: adiu, deviceIdType and versionName go to
        // LocalConfig's Auto settings, while withAR and ARVersion go to the native config.
        plugin.extraInterface("{\"code\":\"AutoBaseInfo\",\"info\":{\"adiu\":\"ad1\",\"deviceIdType\":\"2\","
                + "\"versionName\":\"8.5.0\",\"withAR\":\"true\",\"ARVersion\":\"3\"}}");
        assertEquals("ad1", LocalConfig.getAutoAdiu(app));
        assertEquals("2", LocalConfig.getAutoDeviceIdType(app));
        assertEquals("8.5.0", LocalConfig.getAutoVersionName(app));
        assertEquals("true", LocalConfig.getNativeConfig(app, "withAR"));
        assertEquals("3", LocalConfig.getNativeConfig(app, "ARVersion"));
        plugin.registerPhone("uuid-1", "C0123");
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));
        // The registration is the backend's first request in this test.
        String register = backend.requests.get(0);
        // The registration query must carry the stored values, in this order, as adiu, autoVersion
        // and autoDeviceIdType. The request itself is the failure message.
        assertTrue(register, register.startsWith(Backend.REGISTER) && register.contains("&adiu=ad1&autoVersion=8.5.0&autoDeviceIdType=2"));
    }

    @Test
    public void extraInterfaceCommands() throws Exception {
        // The engine shadow appends each test command it receives to this list; before marks where
        // this call's entries begin.
        List<String> tests = ShadowSymevo.engine().tests;
        int before = tests.size();
        plugin.extraInterface("{\"code\":\"AutoDemoTest\"}");
        // AutoDemoTest issues exactly the command Intercept#100 to the engine.
        assertEquals("Intercept#100", tests.get(before));
        plugin.extraInterface("{\"code\":\"CopySymevoDB\"}");  // no database to copy here; the traffic check runs
        // The traffic check's report to the host is running false here, and it is the only event
        // so far.
        assertEquals(Arrays.asList("running false"), host.events);
        // Unknown code, no code, bad JSON, AutoBaseInfo without info: nothing happens, nothing is thrown.
        for (String extra : new String[]{"{\"code\":\"Nope\"}", "{}", "not json", "{\"code\":\"AutoBaseInfo\"}"}) {
            plugin.extraInterface(extra);
        }
        // None of the four inputs reached the engine or the host.
        assertEquals(before + 1, tests.size());
        assertEquals(1, host.events.size());
        // AutoBaseInfo without an info object stores nothing, so the version name stays empty.
        assertEquals("", LocalConfig.getAutoVersionName(app));
    }

    @Test
    public void pictureUploadConsent() throws Exception {
        plugin.inputSymevoTask("{}");                          // no matchResult: ignored
        plugin.inputSymevoTask("{\"matchResult\":[]}");        // empty: ignored
        // Neither ignored input left a task in the buffer.
        assertEquals(0, tasks());
        plugin.inputSymevoTask(TASK);                          // "only this time" by default: the host is asked
        plugin.inputSymevoTask(TASK);                          // already asked, no answer yet: not asked again
        assertEquals(Arrays.asList("onPictureUpload"), host.events);
        // Both tasks are buffered, though the host was asked only once.
        assertEquals(2, tasks());
        plugin.onUploadPictureRequestResult(3, 0);             // allowed this time: buffered tasks handed on
        assertEquals(0, tasks());
        plugin.inputSymevoTask(TASK);                          // asked again for the next task
        assertEquals(2, host.events.size());
        plugin.onUploadPictureRequestResult(9, 0);             // unknown answer: tasks kept
        assertEquals(1, tasks());
        plugin.onUploadPictureRequestResult(2, 1);             // denied: tasks dropped, later ones too
        assertEquals(0, tasks());
        plugin.inputSymevoTask(TASK);
        assertEquals(0, tasks());
        // The stored consent state begins with the answer and the second argument of the last
        // call, each followed by #.
        assertTrue(LocalConfig.getUploadPictureRequestResultState().startsWith("2#1#"));
        plugin.onUploadPictureRequestResult(1, 0);             // always allowed: handed on without asking
        plugin.inputSymevoTask(TASK);
        assertEquals(0, tasks());
        // With consent always given, the host is not asked again, so still only two asks in total.
        assertEquals(2, host.events.size());
    }

    @Test
    public void callbacksAndOneThatHasGoneAway() throws Exception {
        plugin.registerCallback(new GoneHost());
        PluginManager.getInstance().getPluginService().sendMessageToAuto("update ready");
        // sendMessageToAuto wraps the text as JSON with type message and the text under contain.
        // The live host gets it even though the callback sorted ahead of it threw.
        assertEquals(Arrays.asList("{\"type\":\"message\", \"contain\":\"update ready\"}"), host.events);
        plugin.inputSymevoTask(TASK);
        // The picture-upload ask also gets past the dead callback to the live host.
        assertEquals("onPictureUpload", host.events.get(1));
        plugin.unregisterCallback(host);
        // Unregistering null is accepted without an exception.
        plugin.unregisterCallback(null);
        PluginManager.getInstance().getPluginService().sendMessageToAuto("again");
        // After unregistering, the host receives nothing more from a second message.
        assertEquals(2, host.events.size());
    }

    /**
     * The buffer may hold empty strings, which are not counted as tasks.
     */
    private static int tasks() {
        int n = 0;
        for (String task : LocalConfig.getUploadPictureRequestResultTaskBuffer()) {
            n += task.isEmpty() ? 0 : 1;
        }
        return n;
    }
}
