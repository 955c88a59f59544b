package com.autonavi.socolsdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socolsdk.PluginProcess;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.ModelDataConfig;
import com.autonavi.socolsdk.business.TsrModelManager;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.MD5FileUtil;
import com.symevo.install.SymevoPath;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.HostExample;
import standins.Backend;

/** performJava("updateSymevo", json): download with Range and MD5 check, then plugin / tsr_model. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private Application app;
    private Backend backend;

    @Before
    public void start() throws Exception {
        app = PluginProcess.start();
        Files.write(SymevoPath.getVersionFile(app).toPath(), "symevo@42".getBytes());
        backend = new Backend();
        PluginProcess.register(backend);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private File served(String name, byte[] data) throws Exception {
        File file = new File(backend.files, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private String update(String type, File file, String md5, int version) throws Exception {
        return new JSONObject().put("type", type).put("isForced", false).put("md5", md5)
                .put("url", backend.url(Backend.DOWNLOAD + file.getName())).put("version", version).toString();
    }

    @Test
    public void pluginIsDownloadedCheckedAndTheHostToldBeforeTheReboot() throws Exception {
        List<String> told = new ArrayList<>();
        PluginManager.getInstance().getSymevoBinder().registerCallback(new HostExample.HostCallback() {
            @Override
            public void extraInterface(String extra) {
                told.add(extra);
            }
        });
        byte[] apk = new byte[300000];
        new Random(5).nextBytes(apk);
        File file = served("plugin.apk", apk);
        String md5 = MD5FileUtil.getMd5ByFile2(file);
        Symevo.performJava("updateSymevo", update("PLUGIN", file, md5, 43));
        assertTrue(PluginProcess.endRestarter());
        assertArrayEquals(apk, Files.readAllBytes(SymevoPath.getUpdateFile(app).toPath()));
        assertEquals(md5, LocalConfig.getPluginApkFileMD5(app));
        assertEquals("message", new JSONObject(told.get(0)).getString("type"));
    }

    @Test
    public void tsrModelIsDownloadedThenInstalledAtTheNextStart() throws Exception {
        File zip = new File(backend.files, "tsr.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tsr.txt"));
            out.write("{\"version\":\"6\",\"detection_param\":\"det.param\"}".getBytes());
            out.putNextEntry(new ZipEntry("det.param"));
            out.write(1);
        }
        Symevo.performJava("updateSymevo", new JSONObject(update("tsr_model", zip, MD5FileUtil.getMd5ByFile2(zip), 6))
                .put("minPluginVerForModel", 42).put("modelConfigName", "tsr").toString());
        assertTrue(PluginProcess.endRestarter());
        assertTrue(new File(app.getFilesDir(), TsrModelManager.TSR_MODEL_ZIP).exists());
        // the next start's initSymevo goes through the stored models
        assertTrue(ModelDataConfig.parseModelDataJson(app));
        TsrModelManager.checkTsrModelFiles(app, ModelDataConfig.mModelDataList.get(0));
        assertTrue(new File(app.getFilesDir(), "det.param").exists());
        assertEquals(6, LocalConfig.getRecognitionModelVersion(app, "tsr"));
    }

    @Test
    public void keysMd5AndRange() throws Exception {
        byte[] apk = new byte[200000];
        new Random(6).nextBytes(apk);
        File file = served("p.apk", apk);
        String md5 = MD5FileUtil.getMd5ByFile2(file);
        File temp = new File(SymevoPath.getUpdateFile(app) + "44" + DownLoader.FILE_NAME_SUFFIX);

        JSONObject noMd5 = new JSONObject(update("plugin", file, md5, 44));
        noMd5.remove("md5");
        Symevo.performJava("updateSymevo", noMd5.toString());
        Symevo.performJava("updateSymevo", update("plugin", file, "0123456789abcdef0123456789abcdef", 44));
        PluginProcess.await(() -> backend.count(Backend.DOWNLOAD) == 2 && !DownLoader.isDownloading() && !temp.exists());
        assertFalse(SymevoPath.getUpdateFile(app).exists());
        assertEquals(2, backend.count(Backend.DOWNLOAD));

        Files.write(temp.toPath(), java.util.Arrays.copyOf(apk, 120000));  // an earlier, cut download
        Symevo.performJava("updateSymevo", update("plugin", file, md5, 44));
        assertTrue(PluginProcess.endRestarter());
        assertArrayEquals(apk, Files.readAllBytes(SymevoPath.getUpdateFile(app).toPath()));
        assertFalse(temp.exists());
        assertEquals(4, backend.count(Backend.DOWNLOAD));
    }
}
