/*
 * Drives performJava("updateSymevo", json) against the backend. Each test serves random bytes from
 * backend.files and builds the update JSON with that file's MD5 and download URL. It then checks
 * where the file ends up and what LocalConfig records. Plugin and tsr_model updates end in a
 * restart, so those tests call PluginProcess.endRestarter before checking files; an apk update
 * ends by starting an install activity instead. @Before gives every test a freshly registered
 * plug-in process, and @After stops the backend.
 */
package com.autonavi.socolsdk.update;

import static example.HostExample.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socolsdk.PluginProcess;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.ModelDataConfig;
import com.autonavi.socolsdk.business.TsrModelManager;
import com.autonavi.socolsdk.utils.FileUtils;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.MD5FileUtil;
import com.symevo.install.SymevoPath;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.HostExample;
import standins.Backend;

/** performJava("updateSymevo", json): download with Range and MD5 check, then apk, plugin or tsr_model. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private Application app;
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = new Backend();
        app = PluginProcess.start(backend);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Random is seeded with the size, so a given size always yields the same bytes.
     */
    private byte[] served(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(backend.files, name).toPath(), data);
        return data;
    }

    /**
     * isForced is always false; the URL is the backend's DOWNLOAD path followed by the file name.
     */
    private JSONObject update(String type, String name, String md5, int version) throws Exception {
        return new JSONObject().put("type", type).put("isForced", false).put("md5", md5)
                .put("url", backend.url(Backend.DOWNLOAD + name)).put("version", version);
    }

    /**
     * MD5 of the served file, computed with the plug-in's own helper so the format matches.
     */
    private String md5(String name) throws Exception {
        return MD5FileUtil.getMd5ByFile(new File(backend.files, name));
    }

    @Test
    public void apkIsDownloadedToTheCardsUpdateDiskAndInstalled() throws Exception {
        File files = app.getExternalFilesDirs(null)[0];  // Robolectric's one volume, here a mounted removable card
        ShadowEnvironment.setExternalStorageRemovable(files, true);
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
        app.getAssets().addAssetPath(new File("target/assets.ap_").getAbsolutePath());  // the APK's assets/
        byte[] apk = served("symevo.apk", 50000);
        Symevo.performJava("updateSymevo", update("apk", "symevo.apk", md5("symevo.apk"), 45).toString());
        // The download runs asynchronously, so the install intent is waited for.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        File disk = new File(files.getParentFile().getParentFile().getParentFile(), FileUtils.UPDATE_IME);  // <card>/Android/data/<package>
        File moved = new File(disk, FileUtils.THIRD_APP + "/symevo.apk");
        // The apk is moved into THIRD_APP on the update disk and installed from there by file URI.
        assertEquals(Uri.fromFile(moved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(moved.toPath()));
        // CONFIG_TXT is copied from the assets onto the update disk, next to the CUSTOMIZE and
        // NAVI_DATA directories.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FileUtils.CONFIG_TXT).toPath()),
                Files.readAllBytes(new File(disk, FileUtils.CONFIG_TXT).toPath()));
        assertTrue(new File(disk, FileUtils.CUSTOMIZE).isDirectory() && new File(disk, FileUtils.NAVI_DATA).isDirectory());
        // The apk's version, 45, is recorded.
        assertEquals(45, LocalConfig.getUpdateVersion(app));
    }

    @Test
    public void pluginIsDownloadedCheckedAndTheHostToldBeforeTheReboot() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        // Records what the host is told, so the message sent ahead of the restart can be checked.
        PluginManager.getInstance().getSymevoBinder().registerCallback(new HostExample.HostCallback() {
            @Override public void extraInterface(String extra) { told.add(extra); }
        });
        byte[] apk = served("plugin.apk", 300000);
        // "PLUGIN" here and "plugin" in the tests below both reach the plugin update.
        Symevo.performJava("updateSymevo", update("PLUGIN", "plugin.apk", md5("plugin.apk"), 43).toString());
        // True only if a restart thread appeared after the download.
        assertTrue(PluginProcess.endRestarter());
        assertArrayEquals(apk, Files.readAllBytes(SymevoPath.getUpdateFile(app).toPath()));
        // The MD5 of the installed plugin file is recorded.
        assertEquals(md5("plugin.apk"), LocalConfig.getPluginApkFileMD5(app));
        assertEquals("message", new JSONObject(told.get(0)).getString("type"));
    }

    @Test
    public void tsrModelIsDownloadedForTheNextStart() throws Exception {
        served("tsr.zip", 1000);  // TsrModelManager unpacks it at the next start
        Symevo.performJava("updateSymevo", update("tsr_model", "tsr.zip", md5("tsr.zip"), 6)
                .put("minPluginVerForModel", 42).put("modelConfigName", "tsr").toString());
        assertTrue(PluginProcess.endRestarter());
        assertTrue(new File(app.getFilesDir(), TsrModelManager.TSR_MODEL_ZIP).exists());
        assertEquals("{\"modelDataList\":[{\"key\":\"tsr\"}]}", LocalConfig.getModelDataListJson(app));
    }

    @Test
    public void tsrModelUpdateThatCannotBeMovedInIsTriedAgainAtTheNextStart() throws Exception {
        File files = app.getFilesDir();
        // Version 5 of model tsr is installed with a single file, d.bin.
        Files.write(new File(files, "tsr.txt").toPath(), "{\"version\":\"5\",\"detection_param\":\"d.bin\"}".getBytes());
        Files.write(new File(files, "d.bin").toPath(), new byte[]{5});
        LocalConfig.setRecognitionModelVersion(app, "tsr", 5);
        assertTrue(new File(files, "m.bin/x").mkdirs());  // a folder in the way of one model file
        // The zip holds version 6, which adds m.bin.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, TsrModelManager.TSR_MODEL_ZIP)))) {
            String[][] entries = {{"tsr.txt", "{\"version\":\"6\",\"detection_param\":\"d.bin\",\"merge_param\":\"m.bin\"}"},
                    {"d.bin", "6"}, {"m.bin", "6"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes());
            }
        }
        // Runs the start-up check directly, and moving m.bin in fails on the folder.
        TsrModelManager.checkTsrModelFiles(app, new ModelDataConfig.ModelData("tsr"));
        // The zip stays and the version stays 5, so the next start tries again.
        assertTrue(new File(files, TsrModelManager.TSR_MODEL_ZIP).exists());
        assertEquals(5, LocalConfig.getRecognitionModelVersion(app, "tsr"));
    }

    @Test
    public void requiredKeysMd5MismatchAndResumedRange() throws Exception {
        byte[] apk = served("p.apk", 200000);
        // The partial download is named after the update file, then the version, then
        // FILE_NAME_SUFFIX.
        File temp = new File(SymevoPath.getUpdateFile(app) + "44" + DownLoader.FILE_NAME_SUFFIX);
        JSONObject noMd5 = update("plugin", "p.apk", md5("p.apk"), 44);
        noMd5.remove("md5");
        // Neither this update without md5 nor the next one with a wrong md5 leaves an update file
        // or a temp file behind.
        Symevo.performJava("updateSymevo", noMd5.toString());
        Symevo.performJava("updateSymevo", update("plugin", "p.apk", "0123456789abcdef0123456789abcdef", 44).toString());
        await(() -> backend.count(Backend.DOWNLOAD) == 2 && !DownLoader.isDownloading() && !temp.exists());
        assertFalse(SymevoPath.getUpdateFile(app).exists());

        Files.write(temp.toPath(), Arrays.copyOf(apk, 120000));  // an earlier download, cut short
        Symevo.performJava("updateSymevo", update("plugin", "p.apk", md5("p.apk"), 44).toString());
        assertTrue(PluginProcess.endRestarter());
        // The resumed download yields the full file, and the temp file is removed once done.
        assertArrayEquals(apk, Files.readAllBytes(SymevoPath.getUpdateFile(app).toPath()));
        assertFalse(temp.exists());
        assertEquals(4, backend.count(Backend.DOWNLOAD));
    }

    @Test
    public void resumePastTheServedBodyFailsInsteadOfHanging() throws Exception {
        served("p.apk", 1000);
        File temp = new File(SymevoPath.getUpdateFile(app) + "44" + DownLoader.FILE_NAME_SUFFIX);
        Files.write(temp.toPath(), new byte[2000]);  // longer than the whole file the server now sends
        // isUseRange 0 is passed together with a temp file twice the served length.
        Symevo.performJava("updateSymevo", update("plugin", "p.apk", md5("p.apk"), 44).put("isUseRange", 0).toString());
        assertTrue(await(() -> backend.count(Backend.DOWNLOAD) == 1 && !DownLoader.isDownloading()));
        // The download stops after its one request, and no update file is produced.
        assertFalse(SymevoPath.getUpdateFile(app).exists());
    }
}
