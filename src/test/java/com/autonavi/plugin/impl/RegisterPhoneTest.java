/*
 * Tests phone registration from end to end. start() imitates a new plug-in process: it clears the
 * statics by reflection, writes the version file, sets up the phone, optionally points the plug-in
 * at a Backend and then binds. The test seeds the model list and a model archive, registers a
 * phone and waits for the registration flag. It then checks the engine, the host callback, the
 * token, the traffic record, the model versions, the GPS request, and that a handed-on time tick
 * reaches the engine and fetches settings once.
 */
package com.autonavi.plugin.impl;

import static example.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.symevo.install.SymevoPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.HostExample;
import standins.Backend;
import standins.ShadowSymevo;

@RunWith(RobolectricTestRunner.class)
public class RegisterPhoneTest {
    /**
     * A new Backend is made before each test and stopped after it, so no test sees another's
     * requests.
     */
    Backend backend;

    /**
     * A fresh plug-in process, as after a restart: the statics a new process would not have are
     * dropped (Robolectric keeps them from test to test), then the host binds. With a backend the
     * plug-in is pointed at it; without, it keeps its stored settings.
     */
    public static ISocolAidlInterface start(Backend backend) throws Exception {
        // Each pair is a class name under com.autonavi and one of its static fields. A static left
        // out here would carry the previous test's singleton or flag into the next start.
        String[][] statics = {{"socolsdk.business.SettingManager", "mInstance"}, {"socolsdk.Symevo", "symevo"},
                {"socolsdk.business.SymevoLocationManager", "mInstance"}, {"socolsdk.business.TrafficManager", "mInstance"},
                {"socolsdk.traffic.TrafficController", "sharedPreferences"}, {"socolsdk.traffic.TrafficController", "canUseFlowFromServer"},
                {"socolsdk.traffic.TrafficController", "isUploading"}};
        for (String[] s : statics) {
            Field f = Class.forName("com.autonavi." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // Each field gets its type's default: 0L for long, false for boolean, null for the
            // reference fields listed. A null could not be set into a primitive field.
            f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == boolean.class ? false : null);
        }
        // Registration state also lives in static SymevoPhoneInfo fields, so these are cleared too
        // and the start begins unregistered.
        SymevoPhoneInfo.isRegistered = false;
        SymevoPhoneInfo.setUuid(null);
        SymevoPhoneInfo.setToken(null);
        Application app = RuntimeEnvironment.getApplication();
        // The version file is written before the bind, so the bound plug-in finds it.
        try (FileOutputStream out = new FileOutputStream(SymevoPath.getVersionFile(app))) {
            out.write("symevo@42".getBytes());  // as the host's installer writes it
        }
        HostExample.phone(app);
        if (backend != null) {
            HostExample.useBackend(app, backend);
        }
        return HostExample.loadAndBind(app);
    }

    @Before
    public void begin() throws Exception {
        backend = new Backend();
    }

    @After
    public void end() {
        backend.stop();
    }

    @Test
    public void registerPhoneRegistersAndStartsTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // two TSR models are known; the new model archive completes only the second one
        LocalConfig.setModelDataListJson(app, "{\"modelDataList\":[{\"key\":\"a\"},{\"key\":\"b\"}]}");
        // The archive holds b.txt, naming version 7 and detection file b.bin, plus an empty b.bin
        // entry. Nothing is there for model "a", so ModelVersion later holds only {"b":7}.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "tsrModel.zip")))) {
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write("{\"version\":\"7\",\"detection_param\":\"b.bin\"}".getBytes());
            zip.putNextEntry(new ZipEntry("b.bin"));
        }
        ISocolAidlInterface plugin = start(backend);
        // The list takes concurrent adds, because registration finishes asynchronously and its
        // callbacks may not run on the test thread.
        List<String> host = new CopyOnWriteArrayList<>();
        plugin.registerCallback(new HostExample.HostCallback() {
            @Override public void setSymevoRunning(boolean running) { host.add("running " + running); }
        });

        plugin.registerPhone("uuid-1", "C0123");
        // registerPhone returns before registration is done, so await polls the flag.
        assertTrue(await(() -> SymevoPhoneInfo.isRegistered));

        ShadowSymevo engine = ShadowSymevo.engine();
        // The engine shadow records that it was initialised, started working and allowed traffic.
        assertTrue(engine.inited && engine.working && engine.flowEnabled && engine.availableSize > 100000);
        // Exactly one running-true report reaches the host during registration.
        assertEquals(List.of("running true"), host);
        // The stored token must be the one the backend issued for this uuid.
        assertEquals(backend.tokens.get("uuid-1"), SymevoPhoneInfo.getToken());
        assertTrue(backend.trafficUsed.containsKey("uuid-1"));
        assertEquals("{\"b\":7}", LocalConfig.getNativeConfig(app, "ModelVersion"));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registration leaves exactly one GPS location request.
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // the time tick (as the host's service hands it on) also refreshes the app settings
        PluginManager.getInstance().getPluginService().onStartCommand(
                new Intent("com.symevo.action.Test").putExtra("TYPE", "Time_Tick"), 0, 1);
        // The tick is handled asynchronously; await until the engine has seen one tick and the
        // backend has served exactly one settings request.
        assertTrue(await(() -> engine.timeTicks == 1 && backend.count(Backend.SETTINGS) == 1));
    }
}
