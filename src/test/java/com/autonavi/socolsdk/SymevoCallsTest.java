package com.autonavi.socolsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Process;

import com.autonavi.socol.yuvshare.YuvReceiveManager;
import com.autonavi.socolsdk.business.YuvCallback;
import com.autonavi.socolsdk.log.LogManager;
import com.autonavi.socolsdk.log.LogUploader;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.StorageHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import standins.Backend;
import standins.YuvShareService;

/** The engine's calls into Java, made as the engine makes them: static methods of Symevo. */
@RunWith(RobolectricTestRunner.class)
public class SymevoCallsTest {

    private Application app;
    private File root;

    @Before
    public void start() throws Exception {
        app = PluginProcess.fresh();
        root = StorageHelper.getAppStorageDirctory(app);
    }

    /** The lines of a log file decoded as LogManager encodes them (plain when the key is empty). */
    static String logLine(File file, String tag, String key) throws Exception {
        shadowOf(LogManager.getInstance(null).getLooper()).idle();
        String found = null;
        for (String line : Files.readAllLines(file.toPath())) {
            try {
                byte[] b = Base64.getDecoder().decode(line);
                for (int i = 0; i < b.length; i++) {
                    for (byte k : key.getBytes(StandardCharsets.UTF_8)) {
                        b[i] ^= k;
                    }
                }
                line = key.isEmpty() ? line : new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                line = key.isEmpty() ? line : "";  // written under another key
            }
            found = line.contains("|" + tag + "|") ? line : found;
        }
        return found;
    }

    @Test
    public void writeLogEncodesWithTheBackendsKey() throws Exception {
        PluginProcess.start();
        Symevo.WriteLog(LogManager.LOGGER_INFO, "eng", "info");
        Symevo.WriteLog(LogManager.LOGGR_ERROR, "engErr", "bad");
        assertTrue(logLine(new File(root, "SYMEVO"), "eng", "SYMEVO").endsWith("|2|eng|info"));
        assertTrue(logLine(new File(root, "ERROR"), "engErr", "SYMEVO").endsWith("|0|engErr|bad"));
        assertEquals(null, logLine(new File(root, "SYMEVO"), "engErr", "SYMEVO"));

        LogManager.getInstance(app).setLogEncryptKey("k3y");
        Symevo.WriteLog(LogManager.LOGGER_WARNING, "keyed", "w");
        assertTrue(logLine(new File(root, "SYMEVO"), "keyed", "k3y").endsWith("|1|keyed|w"));
        PluginProcess.start();  // the stored key outlives the process
        Symevo.WriteLog(LogManager.LOGGER_INFO, "restarted", "i");
        assertTrue(logLine(new File(root, "SYMEVO"), "restarted", "k3y").endsWith("|2|restarted|i"));

        LogManager.getInstance(app).setLogEncryptKey(new String(new char[101]).replace('\0', 'k'));
        Symevo.WriteLog(LogManager.LOGGER_INFO, "plain", "p");
        assertTrue(logLine(new File(root, "SYMEVO"), "plain", "").endsWith("|2|plain|p"));
    }

    @Test
    public void oversizedLogsAreRenamedAndStrayFilesCleanedAtStart() throws Exception {
        root.mkdirs();
        new RandomAccessFile(new File(root, "SYMEVO"), "rw").setLength(LogManager.MAX_SYMEVO_SIZE + 1);
        new RandomAccessFile(new File(root, "ERROR"), "rw").setLength(LogManager.MAX_ERROR_SIZE);
        assertTrue(new File(root, "old.zip").createNewFile());
        PluginProcess.start();
        Symevo.WriteLog(LogManager.LOGGER_INFO, "eng", "after");
        assertEquals(null, logLine(new File(root, "SYMEVO"), "nothing", "SYMEVO"));
        assertEquals(LogManager.MAX_SYMEVO_SIZE + 1, new File(root, LogManager.SYMEVO_TEMP).length());
        assertTrue(new File(root, "SYMEVO").length() < 1024 * 1024);
        assertEquals(LogManager.MAX_ERROR_SIZE, new File(root, "ERROR").length());
        assertFalse(new File(root, LogManager.ERROR_TEMP).exists());
        assertFalse(new File(root, "old.zip").exists());
    }

    @Test
    public void nativeConfigKeepsNonEmptyValues() throws Exception {
        PluginProcess.start();
        Symevo.setNativeConfig("yuvSupportType", "2");
        Symevo.setNativeConfig("yuvSupportType", "");
        assertEquals("2", Symevo.getNativeConfig("yuvSupportType"));
        assertEquals("", Symevo.getNativeConfig("missing"));
    }

    @Test
    public void rebootSavesTrafficThenEndsTheProcess() throws Exception {
        PluginProcess.start();
        Symevo.performJava("Reboot", null);
        assertTrue(app.getSharedPreferences("traffic", 0).contains("current_cost_byte"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(PluginProcess.endRestarter());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cleanDeletesOnlyUnderTheDocumentsRoot() throws Exception {
        PluginProcess.start();
        Symevo.WriteLog(LogManager.LOGGER_INFO, "eng", "x");
        logLine(new File(root, "SYMEVO"), "eng", "SYMEVO");
        File outside = new File(app.getFilesDir(), "SYMEVO");
        File above = new File(root.getParentFile(), "SYMEVO");
        assertTrue(outside.createNewFile() && above.createNewFile());
        Symevo.performJava("CleanFile", outside.getPath());
        Symevo.performJava("CleanFile", root + "/../SYMEVO");
        Symevo.performJava("CleanFile", root.getPath());
        assertTrue(outside.exists() && above.exists() && root.exists());
        Symevo.performJava("CleanFile", root + "/SYMEVO");
        assertFalse(new File(root, "SYMEVO").exists());

        Symevo.performJava("CleanPath", root.getPath());
        Symevo.performJava("CleanPath", app.getFilesDir() + "/");
        assertTrue(new File(root, "ERROR").exists() && outside.exists());
        Symevo.performJava("CleanPath", root + "/");
        assertFalse(root.exists());
    }

    @Test
    public void yuvStatusStopsAndRestartsTheRunningReceiver() throws Exception {
        PluginProcess.start();
        YuvShareService camera = YuvShareService.register(app);
        new YuvReceiveManager(app, Logger.getLogger("yuv"), new YuvCallback(), null).start(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, camera.width);
        Symevo.performJava("YuvStatus", "false");
        assertEquals(-1, camera.status);
        Symevo.performJava("YuvStatus", "TRUE");
        assertEquals(-1, camera.status);
        Symevo.performJava("YuvStatus", "true");
        assertEquals(0, camera.status);
    }

    @Test
    public void cpuAbiAndThreadPriority() throws Exception {
        PluginProcess.start();
        List<String> abis = List.of("x86_64", "arm64-v8a", "x86", "armeabi-v7a");
        assertTrue(abis.contains(Symevo.getCpuAbi()));
        assertEquals(0, Symevo.setThreadPriority(-8));
        assertEquals(Process.THREAD_PRIORITY_LOWEST, Process.getThreadPriority(Process.myTid()));
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new java.util.ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    @Test
    public void uploadLogZipsTheNotesAndSendsThemOncePerCall() throws Exception {
        PluginProcess.start();
        Backend backend = new Backend();
        PluginProcess.register(backend);
        Symevo.WriteLog(LogManager.LOGGER_INFO, "eng", "i");
        Symevo.WriteLog(LogManager.LOGGR_ERROR, "eng", "e");
        logLine(new File(root, "ERROR"), "eng", "SYMEVO");
        Symevo.performJava("uploadLog", "errors");
        PluginProcess.await(() -> backend.count(Backend.UPLOAD) == 1 && !LogUploader.getInstance().isUploadingErrorLog());
        assertEquals(List.of("error_current.txt"), entries(backend.uploads.listFiles()[0]));
        Symevo.performJava("uploadLog", "all");
        PluginProcess.await(() -> backend.count(Backend.UPLOAD) == 2 && !LogUploader.getInstance().isUploading());
        File zip = backend.uploads.listFiles()[backend.uploads.listFiles().length - 1];
        assertTrue(entries(zip).contains("symevo_current.txt"));
        assertFalse(new File(root, "symevo_current.txt").exists());
        assertEquals(1, LocalConfig.getUpLoadCount(app, "UpLogCount"));
        assertEquals(1, LocalConfig.getUpLoadCount(app, "UpErrorCount"));
        backend.stop();
    }

    @Test
    public void deviceBaseInfoIsPostedAsAnEvent() throws Exception {
        PluginProcess.start();
        Backend backend = new Backend();
        PluginProcess.register(backend);
        Symevo.performJava("deviceBaseInfo", null);
        PluginProcess.await(() -> backend.events.size() == 1);
        JSONObject item = new JSONArray(backend.events.get(0)).getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("deviceBaseInfo", item.getString("name"));
        assertEquals(android.os.Build.MODEL, new JSONObject(item.getString("info")).getString("device_name"));
        backend.stop();
    }
}
