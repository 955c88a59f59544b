/*
 * Calls the plug-in through Symevo's static entry points, as the engine does: WriteLog,
 * performJava commands, native config, ABI and thread priority. Each result is checked on disk, in
 * preferences, in the shadowed process or at the backend. Each test begins with start, which
 * resets the process through PluginProcess and records the storage root. Log files and the
 * CleanFile and CleanPath paths are resolved against that root. logLine first drains LogManager's
 * looper so queued writes reach the file, then decodes every line with the given key, so the
 * assertions compare plain text.
 */
package com.autonavi.socolsdk;

import static example.HostExample.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;

import com.autonavi.socol.yuvshare.YuvReceiveManager;
import com.autonavi.socolsdk.business.YuvCallback;
import com.autonavi.socolsdk.log.LogManager;
import com.autonavi.socolsdk.log.LogUploader;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.StorageHelper;
import com.autonavi.socolsdk.utils.ToolUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standins.Backend;
import standins.YuvShareService;

/** The engine's calls into Java, made as the engine makes them: static methods of Symevo. */
@RunWith(RobolectricTestRunner.class)
public class SymevoCallsTest {

    /**
     * Storage root of the current run, set by start or directly by a test, and used by logLine and
     * the file tests.
     */
    private File root;

    private Application start(Backend backend) throws Exception {
        Application app = PluginProcess.start(backend);
        root = StorageHelper.getAppStorageDirctory(app);
        return app;
    }

    /** The last line with this tag in a log file, decoded (key "": plain). */
    private String logLine(String file, String tag, String key) throws Exception {
        // Writes pass through LogManager's looper, so idling it first makes every queued line
        // reach the file before it is read.
        shadowOf(LogManager.getInstance(null).getLooper()).idle();
        String found = null;
        // XOR with each key byte in turn equals one XOR with all of them combined, so the key
        // folds into one byte; for "k3y" that is 0x6B ^ 0x33 ^ 0x79 = 0x21.
        byte x = 0;
        for (byte k : key.getBytes()) {
            x ^= k;  // each byte is xor-ed with every key byte in turn
        }
        // Every line is visited and a later match overwrites an earlier one, so the last matching
        // line wins.
        for (String line : Files.readAllLines(new File(root, file).toPath())) {
            try {
                // A stored line is Base64 of the XOR-ed bytes of the Base64 text. With an empty
                // key the line is kept exactly as read.
                byte[] b = Base64.getDecoder().decode(line);
                for (int i = 0; i < b.length; i++) {
                    b[i] ^= x;
                }
                line = key.isEmpty() ? line : new String(Base64.getDecoder().decode(b));
            } catch (IllegalArgumentException e) {
                line = key.isEmpty() ? line : "";  // written under another key
            }
            // The tag is matched between pipes, so "eng" does not match a line tagged "engErr".
            found = line.contains("|" + tag + "|") ? line : found;
        }
        // Returns null when no line carries the tag, which the tests use to show a line went to
        // the other file.
        return found;
    }

    @Test
    public void writeLogEncodesWithTheBackendsKey() throws Exception {
        Application app = start(null);
        Symevo.WriteLog(LogManager.LOGGER_INFO, "eng", "info");
        Symevo.WriteLog(LogManager.LOGGR_ERROR, "engErr", "bad");
        // Info goes to SYMEVO with level 2 and error goes to ERROR with level 0; the null check
        // after shows the error line is not also written to SYMEVO.
        assertTrue(logLine("SYMEVO", "eng", "SYMEVO").endsWith("|2|eng|info"));
        assertTrue(logLine("ERROR", "engErr", "SYMEVO").endsWith("|0|engErr|bad"));
        assertNull(logLine("SYMEVO", "engErr", "SYMEVO"));

        LogManager.getInstance(app).setLogEncryptKey("k3y");
        start(null);  // the key set by the backend outlives the process
        Symevo.WriteLog(LogManager.LOGGER_WARNING, "keyed", "w");
        // PluginProcess puts "SYMEVO" back into the static key field, yet the line decodes with
        // "k3y". So the key is restored from something that survives that reset.
        assertTrue(logLine("SYMEVO", "keyed", "k3y").endsWith("|1|keyed|w"));
        // A key of 101 'k' characters; the next line reads as plain text, so a key of this length
        // leaves lines unencoded.
        LogManager.getInstance(app).setLogEncryptKey(new String(new char[101]).replace('\0', 'k'));
        Symevo.WriteLog(LogManager.LOGGER_INFO, "plain", "p");
        assertTrue(logLine("SYMEVO", "plain", "").endsWith("|2|plain|p"));
    }

    @Test
    public void oversizedLogsAreRenamedAndStrayFilesCleanedAtStart() throws Exception {
        // fresh without start lets the files be planted before the plug-in's own start-up runs.
        root = StorageHelper.getAppStorageDirctory(PluginProcess.fresh());
        root.mkdirs();
        // SYMEVO is one byte over its limit and ERROR exactly at its limit, so only the file that
        // exceeds the limit should be moved.
        new RandomAccessFile(new File(root, "SYMEVO"), "rw").setLength(LogManager.MAX_SYMEVO_SIZE + 1);
        new RandomAccessFile(new File(root, "ERROR"), "rw").setLength(LogManager.MAX_ERROR_SIZE);
        assertTrue(new File(root, "old.zip").createNewFile());
        start(null);
        // Called only to drain the log looper; the returned line is ignored.
        logLine("SYMEVO", "-", "SYMEVO");
        // SYMEVO_TEMP holding the full oversized length shows SYMEVO was renamed rather than cut,
        // while ERROR, not over its limit, keeps its size.
        assertEquals(List.of((long) LogManager.MAX_SYMEVO_SIZE + 1, (long) LogManager.MAX_ERROR_SIZE, 0L),
                List.of(new File(root, LogManager.SYMEVO_TEMP).length(), new File(root, "ERROR").length(), new File(root, "old.zip").length()));
        // A new, small SYMEVO is begun in place of the renamed one.
        assertTrue(new File(root, "SYMEVO").length() < 100000);
    }

    @Test
    public void rebootSavesTrafficThenEndsTheProcess() throws Exception {
        Application app = start(null);
        Symevo.performJava("Reboot", null);
        // The traffic preference is already saved when performJava returns, while the kill waits
        // for the restart thread.
        assertTrue(app.getSharedPreferences("traffic", 0).contains("current_cost_byte"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(PluginProcess.endRestarter());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cleanDeletesOnlyUnderTheDocumentsRoot() throws Exception {
        Application app = start(null);
        // Makes sure SYMEVO exists under root before the deletions are tried.
        logLine("SYMEVO", "-", "SYMEVO");
        File outside = new File(app.getFilesDir(), "SYMEVO");
        File above = new File(root.getParentFile(), "SYMEVO");
        assertTrue(outside.createNewFile() && above.createNewFile() && new File(root, "SYMEVO").exists());
        // None of these deletes anything: a file outside root, a path that climbs out of root with
        // "..", and root itself given to CleanFile.
        for (String path : new String[]{outside.getPath(), root + "/../SYMEVO", root.getPath()}) {
            Symevo.performJava("CleanFile", path);
        }
        Symevo.performJava("CleanFile", root + "/SYMEVO");
        assertTrue(outside.exists() && above.exists() && !new File(root, "SYMEVO").exists());

        // CleanPath with root but no trailing slash, or with a directory outside root, leaves
        // everything in place; only root plus "/" below removes the whole root.
        Symevo.performJava("CleanPath", root.getPath());
        Symevo.performJava("CleanPath", app.getFilesDir() + "/");
        assertTrue(new File(root, "ERROR").exists() && outside.exists());
        Symevo.performJava("CleanPath", root + "/");
        assertFalse(root.exists());
    }

    @Test
    public void yuvStatusStopsAndRestartsTheRunningReceiver() throws Exception {
        Application app = start(null);
        YuvShareService camera = YuvShareService.register(app);
        // start(2) starts the receiver, and idling the main looper runs its main-thread work
        // against the registered camera service, which then reports width 1920.
        new YuvReceiveManager(app, Logger.getLogger("yuv"), new YuvCallback(), null).start(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, camera.width);
        Symevo.performJava("YuvStatus", "false");
        // Status -1 after "false" and 0 after "true" shows the same receiver was stopped and then
        // started again.
        assertEquals(-1, camera.status);
        Symevo.performJava("YuvStatus", "true");
        assertEquals(0, camera.status);
    }

    @Test
    public void nativeConfigCpuAbiAndThreadPriority() throws Exception {
        start(null);
        Symevo.setNativeConfig("yuvSupportType", "2");
        // An empty value leaves the stored "2" in place.
        Symevo.setNativeConfig("yuvSupportType", "");
        assertEquals("2", Symevo.getNativeConfig("yuvSupportType"));
        // The ABI depends on the machine running the tests, so any of these four is accepted.
        assertTrue(List.of("x86_64", "arm64-v8a", "x86", "armeabi-v7a").contains(Symevo.getCpuAbi()));
        // The call reports 0, and the thread ends at THREAD_PRIORITY_LOWEST rather than at the -8
        // requested.
        assertEquals(0, Symevo.setThreadPriority(-8));
        assertEquals(Process.THREAD_PRIORITY_LOWEST, Process.getThreadPriority(Process.myTid()));
    }

    private static List<String> entries(File zip) throws Exception {
        // try-with-resources closes the zip only after the names are copied into a list, so the
        // list stays usable.
        try (ZipFile z = new ZipFile(zip)) {
            return z.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    @Test
    public void uploadLogZipsTheNotesAndSendsThem() throws Exception {
        Backend backend = new Backend();
        Application app = start(backend);
        Symevo.WriteLog(LogManager.LOGGR_ERROR, "eng", "e");
        // Ensures the error line is written to ERROR before the upload is requested.
        logLine("ERROR", "eng", "SYMEVO");
        Symevo.performJava("uploadLog", "errors");
        await(() -> backend.count(Backend.UPLOAD) == 1 && !LogUploader.getInstance().isUploadingErrorLog());
        // The errors upload carries the single entry error_current.txt, the name the ERROR log
        // takes for sending.
        assertEquals(List.of("error_current.txt"), entries(backend.uploads.listFiles()[0]));
        Symevo.performJava("uploadLog", "all");
        await(() -> backend.count(Backend.UPLOAD) == 2 && !LogUploader.getInstance().isUploading());
        // The second zip's name is not known, so every zip received is searched; once sent, the
        // local symevo_current.txt is gone.
        boolean sent = false;
        for (File zip : backend.uploads.listFiles()) {
            sent |= entries(zip).contains("symevo_current.txt");
        }
        assertTrue(sent && !new File(root, "symevo_current.txt").exists());
        // Each kind of upload is counted once in LocalConfig.
        assertEquals(List.of(1, 1), List.of(LocalConfig.getUpLoadCount(app, "UpLogCount"), LocalConfig.getUpLoadCount(app, "UpErrorCount")));
        backend.stop();
    }

    @Test
    public void deviceBaseInfoIsPostedAsAnEvent() throws Exception {
        Backend backend = new Backend();
        start(backend);
        Symevo.performJava("deviceBaseInfo", null);
        await(() -> backend.events.size() == 1);
        // The event body is matched as JSON text containing the deviceBaseInfo name.
        assertTrue(backend.events.get(0).contains("\"name\":\"deviceBaseInfo\""));
        backend.stop();
    }

    @Test
    public void failedLogUploadKeepsTheNotes() throws Exception {
        Backend backend = new Backend();
        start(backend);
        // The backend's next upload answer reports failure.
        backend.script(Backend.UPLOAD, "{\"success\":false}");
        Symevo.WriteLog(LogManager.LOGGR_ERROR, "eng", "e");
        logLine("ERROR", "eng", "SYMEVO");
        Symevo.performJava("uploadLog", "errors");
        await(() -> backend.count(Backend.UPLOAD) == 1 && !LogUploader.getInstance().isUploadingErrorLog());
        assertTrue(new File(root, "error_current.txt").exists());  // kept for a later try
        backend.stop();
    }

    @Test
    public void wifiWithoutMacAddress() throws Exception {
        Application app = start(null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // A WifiInfo without a MAC address gives an empty string rather than null.
        assertEquals("", ToolUtils.getLocalMacAddressFromWifiInfo(app));
    }
}
