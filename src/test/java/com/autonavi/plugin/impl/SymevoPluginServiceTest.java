package com.autonavi.plugin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import example.HostExample;
import standins.ShadowSymevo;

/** The plug-in's service and receiver as the host and the system drive them: broadcasts, time tick, teardown. */
@RunWith(RobolectricTestRunner.class)
public class SymevoPluginServiceTest {

    private Application app;
    private ISocolAidlInterface plugin;
    private final ShadowSymevo engine = ShadowSymevo.engine();

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        plugin = HostExample.loadAndBind(app);
    }

    @Test
    public void networkChangesReachTheEngine() {
        network(null, ConnectivityManager.CONNECTIVITY_ACTION);
        network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(4, engine.netStatus);
        network(null, WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(0, engine.netStatus);
        network(ConnectivityManager.TYPE_WIFI, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(4, engine.netStatus);
    }

    @Test
    public void unregisteredPluginIgnoresTickAndMedia() {
        SymevoPhoneInfo.isRegistered = false;  // as in a fresh plug-in process before registerPhone
        int mounted = engine.sdMounted;
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(mounted, engine.sdMounted);
    }

    @Test
    public void teardown() {
        PluginManager.getInstance().getPluginService().onDestroy();
        assertTrue(engine.destroyed);
        PluginManager.getInstance().getPluginService().onUnbind(new Intent());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void network(Integer type, String action) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
