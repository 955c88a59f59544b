/*
 * Exercises the plug-in's service and broadcast receiver as the host and the system drive them.
 * Connectivity broadcasts set the engine's network status, and time ticks and media events do
 * nothing until a phone is registered. AR frames arrive from a HostCamera through a descriptor
 * onto a shared file, and onDestroy then onUnbind tear down the location request, the engine and
 * the process. Each broadcast is followed by idling the main looper, so receivers run before the
 * assertions.
 */
package com.autonavi.plugin.impl;

import static com.autonavi.plugin.impl.RegisterPhoneTest.start;
import static example.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socol.IDataInterface;
import com.autonavi.socol.IDataTransmissionCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.PluginChannelInfo;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.Backend;
import standins.ShadowSymevo;

/** The plug-in's service and receiver as the host and the system drive them; AR frames from the host. */
@RunWith(RobolectricTestRunner.class)
public class SymevoPluginServiceTest {

    /** The host's AR camera: frames in a shared file that it hands over as a descriptor. */
    static class HostCamera extends IDataInterface.Stub {
        /**
         * Records the plug-in's camera calls in order, so the init, rate and start sequence can be
         * checked.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final File file;
        HostCamera(File file) { this.file = file; }
        public void init(int width, int height, boolean activeMode) { calls.add("init " + width + "x" + height + " " + activeMode); }
        public void unInit() { calls.add("unInit"); }
        public void start() { calls.add("start"); }
        public void stop() { calls.add("stop"); }
        /**
         * Opens the shared file read-write on every call. A failure to open is turned into
         * RemoteException, the exception this binder method declares.
         */
        public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (Exception e) {
                throw new RemoteException(e.toString());
            }
        }
        /**
         * The file is 1920*1080*3/2 = 3,110,400 bytes, which fits an int.
         */
        public int getParcelFileLength() { return (int) file.length(); }
        public void setFrameRate(int frame) { calls.add("rate " + frame); }
        public void setDataTransmissionCallback(IDataTransmissionCallback callback) { calls.add("callback"); }
        public void readData() { calls.add("read"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SymevoPluginBinderTest.Host host = new SymevoPluginBinderTest.Host();
    private Backend backend;
    private ISocolAidlInterface plugin;

    @Before
    public void bind() throws Exception {
        backend = new Backend();
        plugin = start(backend);
        plugin.registerCallback(host);
    }

    @After
    public void end() {
        backend.stop();
    }

    @Test
    public void networkChangesReachTheEngine() {
        // No active network is sent first, then an active Wi-Fi network.
        network(null, ConnectivityManager.CONNECTIVITY_ACTION);
        network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.CONNECTIVITY_ACTION);
        // An active Wi-Fi connection shows up in the engine as status 4.
        assertEquals(4, engine().netStatus);
        network(null, WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A Wi-Fi state change with no active network gives status 0.
        assertEquals(0, engine().netStatus);
        network(ConnectivityManager.TYPE_WIFI, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // NETWORK_STATE_CHANGED is handled as well, giving 4 again for Wi-Fi.
        assertEquals(4, engine().netStatus);
    }

    @Test
    public void timeTickAndMediaWaitForRegistration() throws Exception {
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard"));
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        broadcast(mounted);
        // Before registration the tick asks for no service start and the mount is not passed to
        // the engine.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, engine().sdMounted);

        register();
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        Intent tick = shadowOf(app).getNextStartedService();  // the plug-in asks the host to start the service
        assertEquals("Time_Tick", tick.getStringExtra("TYPE"));
        assertEquals(app.getPackageName(), tick.getPackage());
        PluginManager.getInstance().getPluginService().onStartCommand(tick, 0, 1);  // the host hands it on
        // The tick is handled asynchronously; await both the engine tick and the host's second
        // event.
        assertTrue(await(() -> engine().timeTicks == 1 && host.events.size() == 2));
        assertEquals(List.of("running true", "running true"), host.events);  // registration's and the tick's traffic check
        broadcast(mounted);
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sdcard")));
        // Both events after registration reach the engine; the mount sent before registration is
        // not counted.
        assertEquals(2, engine().sdMounted);
    }

    @Test
    public void arFramesFromTheHost() throws Exception {
        File shared = new File(app.getFilesDir(), "ar_frames");
        try (RandomAccessFile out = new RandomAccessFile(shared, "rw")) {
            // One YUV 4:2:0 frame at 1920x1080 takes 1.5 bytes per pixel, so 3,110,400 bytes.
            out.setLength(1920 * 1080 * 3 / 2);
        }
        HostCamera camera = new HostCamera(shared);
        plugin.setDataInterface(camera);
        plugin.dataTransmission(0, 100, 0, 1920, 1080);  // before registration: dropped
        // YUV_RECEIVE_TYPE is a static the plug-in reads when it registers. The test sets it to 10
        // and puts the old value back in finally, so later tests see the value they expect.
        Field type = PluginChannelInfo.class.getDeclaredField("YUV_RECEIVE_TYPE");
        type.setAccessible(true);
        Object before = type.get(null);
        LocalConfig.setNativeConfig(app, "yuvSupportType", "10");
        type.set(null, 10);  // what a fresh process reads from that setting
        try {
            register();
        } finally {
            type.set(null, before);
        }
        // With type 10, registration initialises the camera at 1920x1080 with activeMode false and
        // sets the frame rate to 20.
        assertEquals(List.of("init 1920x1080 false", "rate 20"), camera.calls);
        assertTrue(engine().yuvSupported);
        Symevo.performJava("YuvStatus", "true");  // the engine asks for frames
        // The engine's YuvStatus true makes the plug-in start the camera.
        assertEquals("start", camera.calls.get(2));
        plugin.dataTransmission(0, 1920 * 1080 * 3 / 2, 90, 1920, 1080);
        // The call made before registration was dropped, so this is the only frame the engine has
        // counted.
        assertEquals(1, engine().frames);
    }

    @Test
    public void teardown() throws Exception {
        register();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registration leaves one GPS request; onDestroy must remove it.
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        PluginManager.getInstance().getPluginService().onDestroy();
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(engine().destroyed);
        PluginManager.getInstance().getPluginService().onUnbind(new Intent());
        // onUnbind ends the process; ShadowProcess only records the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));  // recorded; the test JVM lives on
    }

    private static ShadowSymevo engine() {
        return ShadowSymevo.engine();
    }

    private void register() throws Exception {
        plugin.registerPhone("uuid-1", "C0123");
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));
    }

    /**
     * A null type sets no active network; any other type sets a connected network of that type.
     * The broadcast then goes out with the given action.
     */
    private void network(Integer type, String action) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Running the main looper delivers the broadcast to receivers before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
