/*
 * Installs a model package (tsrModel.zip) from the app's files directory and records the installed
 * model's version. checkTsrModelFiles drives the whole flow. It may first purge files named by a
 * tab-separated legacy config. It then unzips the package, straight into the files directory on a
 * first install or into a temp subdirectory on an update, and checks that every file named by the
 * model's JSON config exists. Only after that does it replace installed files, delete the zip and
 * store the version under the model's preference key. Config parsing writes into static fields of
 * CheckModelUpdateData, so the file list and version held there reflect the last config parsed.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.util.Log;

import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.ToolUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TSR 模型管理类
 */
public class TsrModelManager {

    private static final Logger log = Logger.getLogger("TsrModelManager");
    /**
     * Package name looked up in the files directory; the zip is deleted after processing except on
     * the two early returns of checkTsrModelFiles.
     */
    public static final String TSR_MODEL_ZIP = "tsrModel.zip";
    /**
     * Staging subdirectory for updates, so installed files stay untouched until the new set has
     * been checked for completeness.
     */
    private static final String TSR_MODEL_UNZIP_TEMP = "temp";
    private static final String TAG = "TsrModelManager";
    private int verson = TSR_MODEL_VERSION;
    /**
     * Sentinel for no config, no JSON object or no version key; it is also the value stored as the
     * version when no config is installed.
     */
    private static final int TSR_MODEL_VERSION = -1;
    /**
     * Legacy config with one tab-separated entry per line and the file name in the second column;
     * only deleteOldTsrModelFils reads it.
     */
    private static final String TSR_MODEL_CONFIG_FILE = "tsrConfig.txt";


    /***** 下面提供静态方法 ******/


    /**
     * 检查 TSR 模型文件是否需要更新
     * PS：当前以ZIP为准
     */
    public static void checkTsrModelFiles(Context context, ModelDataConfig.ModelData modelData) {
        /**先判断ZIP包是否存在，
         * 再判断是否已经解压，
         * 如果文件存在，则为更新版本*/

        File filesDir = context.getFilesDir();
        File zipFile = new File(filesDir, TSR_MODEL_ZIP);
        /***删除旧模型文件***/
        int version = LocalConfig.getRecognitionModelVersion(context, "TsrModelVersion");
        // A stored version of exactly 10000 triggers removal of the files listed in the legacy
        // config before the package is examined; the result is only logged.
        if (version == 10000) {
            boolean deleteOldFile = deleteOldTsrModelFils(filesDir.getAbsolutePath());
            log.d("checkTsrModelFiles 删除老模型:" + deleteOldFile);
        }


        // Without a package nothing is unpacked, but the stored version is still refreshed from
        // whatever config is installed, or set to -1 if there is none.
        if (zipFile.exists()) {
            File configFile = new File(filesDir, modelData.mModelConfigFile);
            File tempDir = new File(filesDir, TSR_MODEL_UNZIP_TEMP);
            /***是否已经解压过***/
            if (configFile.exists()) {
                // An installed config means this is an update: the package is staged in temp so an
                // incomplete package never replaces a working model.
                Log.e(TAG, "update Tsr Model");
                tempDir.mkdir();
                unZipTsrModel(zipFile.getAbsolutePath(), tempDir.getAbsolutePath());
                //检测新模型是否准备好，没有则删除temp
                boolean checkVersion = checkUnzipFiles(tempDir.getAbsolutePath(), modelData);
                // Only a complete staged set replaces the installed one: files named by the
                // installed config are deleted first, then the top-level staged files are moved
                // up.
                if (checkVersion) {
                    deleteTsrModelFils(filesDir.getAbsolutePath(), modelData);
                    // A failed move keeps the zip and the stored version, so the next start
                    // installs the model again.
                    if (!moveFilesTo(tempDir, filesDir)) {
                        deleteDirectory(tempDir);
                        return;
                    }
                } else {
                    // An incomplete update is discarded. With more than one registered model the
                    // method returns here, keeping both the zip and the stored version; with one
                    // model it falls through, deletes the zip and re-reads the version from the
                    // still-installed config.
                    deleteDirectory(tempDir);
                    //如果本地模型不止一个，停止删除ZIP
                    if (ModelDataConfig.mModelDataList.size() > 1) {
                        tempDir.delete();
                        return;
                    }
                }
                tempDir.delete();


            } else {
                Log.e(TAG, "unip Tsr Model");
                // On a first install files land directly in the files directory, so an incomplete
                // package leaves partial files there until the cleanup below.
                unZipTsrModel(zipFile.getAbsolutePath(), filesDir.getAbsolutePath());
                boolean checkVersion = checkUnzipFiles(filesDir.getAbsolutePath(), modelData);
                if (!checkVersion) {
                    // Cleanup uses the unpacked config's own file list, then drops this model from
                    // ModelDataConfig's list and rewrites its JSON; if the config itself is
                    // missing, no files are deleted.
                    deleteTsrModelFils(filesDir.getAbsolutePath(), modelData);
                    ModelDataConfig.mModelDataList.remove(modelData);
                    ModelDataConfig.buildModeDatelListJson(context);
                }


            }


            /*****清除数据******/
            zipFile.delete();
            /**更新版本*/
            LocalConfig.setRecognitionModelVersion(context, modelData.mSPKey, getTsrModelVersion(context, modelData));
        } else {
            /**更新版本*/
            LocalConfig.setRecognitionModelVersion(context, modelData.mSPKey, getTsrModelVersion(context, modelData));
        }


    }


    /**
     * 解压 TSR 模型的压缩包
     */
    private static List<String> unZipTsrModel(String srcPath, String dstPath) {
        // Stays null if the package cannot be opened, so the caller gets null rather than an empty
        // list in that case.
        List<String> fileList = null;
        File file = new File(dstPath);

        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = new FileInputStream(srcPath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            fileList = new ArrayList<String>();
            while ((ze = zis.getNextEntry()) != null) {
                try {
                    byte[] buffer = new byte[4096];//一定要定义空间
                    String fileName = ze.getName();
                    File targetFile = new File(file, fileName);
                    // 跳过会解压到目标目录之外的条目
                    if (!targetFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        // Example: with dstPath /data/files, an entry named ../x resolves to
                        // /data/x, fails the prefix test and is skipped; the trailing separator
                        // also rejects a sibling such as /data/files2/x.
                        continue;
                    }
                    // A failure opening or writing one entry is logged by the catch below, and the
                    // loop continues with the next entry.
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    // Closing bos also closes fos but not zis, which has to stay open for the
                    // following entries.
                    try (BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {
                        int len;
                        // After getNextEntry, read returns -1 at the end of the current entry
                        // rather than the end of the archive, so this loop copies exactly one
                        // entry.
                        while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        bos.flush();
                    }
                    // Only entries written without an exception are recorded in the returned list.
                    fileList.add(targetFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (null != zis) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileList;
    }


    /**
     * 根据 tsrModelConfig 获取所有的文件名称列表
     */
    private static List<String> getOldFilesFromConfig(String configPath) throws Exception {
        // Each line must contain a tab; for example, a line "x<tab>det.param" yields det.param. A
        // line without a tab throws, and the caller then receives no list at all, so one bad line
        // means nothing is deleted.
        List<String> fileNames = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(configPath));
        try {
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {//判断结束
                    break;
                }
                fileNames.add(line.split("\t")[1]);
                Log.e(TAG, "getFilesFromConfig: " + line.split("\t")[1]);
            }
        } finally {
            reader.close();
        }
        return fileNames;
    }

    /**
     * A read failure yields a null string, which parseConfigFileJson turns into an empty list.
     */
    private static List<String> getFilesFromConfig(String jsonPath) throws Exception {
        String json = readFileContentStr(jsonPath);
        Log.d("getFilesFromConfig", "json: " + json);
        return parseConfigFileJson(json);
    }

    /**
     * 删除 TSR 模型文件
     */
    private static boolean deleteTsrModelFils(String filePath, ModelDataConfig.ModelData modelData) {
        // Deletes the files named by the config at filePath and then the config itself. Individual
        // delete results are ignored, so true means the list was non-empty, not that every file is
        // gone.
        File configFile = new File(filePath, modelData.mModelConfigFile);
        if (!configFile.exists()) {
            return false;
        }

        List<String> nameList = new ArrayList<>();
        try {
            nameList = getFilesFromConfig(configFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nameList.size() == 0) {
            return false;
        }

        // nameList is the static CheckModelUpdateData.modelFileList itself, so this append also
        // changes that shared list.
        nameList.add(modelData.mModelConfigFile);
        for (String name : nameList) {
            new File(filePath, name).delete();
        }

        return true;
    }


    /**
     * 删除老版本 TSR 模型文件
     */
    private static boolean deleteOldTsrModelFils(String filePath) {
        // Follows the same pattern as deleteTsrModelFils but for the legacy tab-separated config,
        // and it leaves the config file itself in place.
        File configFile = new File(filePath, TSR_MODEL_CONFIG_FILE);
        if (!configFile.exists()) {
            return false;
        }

        List<String> nameList = new ArrayList<>();
        try {
            nameList = getOldFilesFromConfig(configFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nameList.size() == 0) {
            return false;
        }

        for (String name : nameList) {
            new File(filePath, name).delete();
        }

        return true;
    }

	/**
	 * Works depth-first, because File.delete cannot remove a non-empty directory. Returns false
	 * only for null, missing or plain-file input, and true even if some deletes fail.
	 */
	private static boolean deleteDirectory(File file) {
        //1，如果是文件，直接删除
        //2，如果是目录，遍历，目录下没有文件，直接删除目录；如果有文件，对文件进行删除
        //3，如果有目录，重复步骤1

        if (file == null || !file.exists() || file.isFile() ) {
            return false;
        }

        // 如果是目录
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                //递归删除
                deleteDirectory(f);
            }
        }

        file.delete();
        return true;
    }

    /**
     * copy 文件
     * @throws IOException
     */
    private static boolean copyFileTo(File srcFile, File dstFile) throws IOException {
        // Overwrites dstFile. Returns false without touching either file when one of them is a
        // directory, and lets read or write IOExceptions propagate.
        if (srcFile.isDirectory() || dstFile.isDirectory())
            return false;

        try (FileInputStream inStream = new FileInputStream(srcFile);
             FileOutputStream outStream = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inStream.read(buffer)) != -1)
                outStream.write(buffer, 0, length);
            outStream.flush();//刷新此缓冲的输出流
        }

        return true;
    }

    /**
     * move 文件
     * @throws IOException
     */
    private static boolean moveFileTo(File srcFile, File dstFile) throws IOException {
        // The source is removed only after a full copy, and its delete result is ignored, so a
        // true result can still leave the source in place.
        boolean copySuccess = copyFileTo(srcFile, dstFile);
        if (!copySuccess) {
            return false;
        }
        srcFile.delete();
        return true;
    }

    /**
     * move 文件夹下所有的文件
     */
    private static boolean moveFilesTo(File srcPath, File dstPath) {
        // 迁移前的文件路径参数不合法
        if (!srcPath.isDirectory() || !dstPath.isDirectory()) {
            return false;
        }
        // 遍历，执行迁移
        File[] files = srcPath.listFiles();
        try {
            for (int i = 0; i < files.length; i++) {
                // Only regular files at the top level are moved. A file that cannot be moved ends
                // the loop, leaves the remaining files in srcPath and returns false.
                if (files[i].isFile()) {
                    // java.io.File collapses the doubled separator, so this resolves to
                    // dstPath/name.
                    File newDstFile = new File(dstPath.getPath() + "//" + files[i].getName());
                    if (!moveFileTo(files[i], newDstFile)) {
                        return false;
                    }
                    files[i].delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }


    /**
     * 检测 TSR 模型文件是否完整
     */
    private static boolean checkUnzipFiles(String filePath,
                                           ModelDataConfig.ModelData modelData) {
        // Checks presence only, not size or content: every name in the config at filePath, plus
        // the config itself, must exist, and the first missing file is logged and fails the check.
        File configFile = new File(filePath, modelData.mModelConfigFile);
        if (!configFile.exists()) {
            return false;
        }

        List<String> nameList = new ArrayList<>();
        try {
            nameList = getFilesFromConfig(configFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A config that cannot be read, fails to parse or lacks a version key yields an empty
        // list, so the check fails.
        if (nameList.size() == 0) {
            return false;
        }

        nameList.add(modelData.mModelConfigFile);
        for (String name : nameList) {
            File file = new File(filePath, name);
            if (!file.exists()) {
                log.w("模型文件缺少: " + file.getAbsolutePath());
                return false;
            }
        }

        return true;
    }


    /**
     * 获取当前 TSR 模型的版本号
     */
    private static int getTsrModelVersion(Context context, ModelDataConfig.ModelData modelData) {
        // Always reads the config in the files directory, never temp, so after an update it
        // reports the version just moved in, and it reports -1 once a failed install has deleted
        // the config.
        File configFile = new File(context.getFilesDir(), modelData.mModelConfigFile);
        int version = TSR_MODEL_VERSION;
        if (configFile.exists()) {
            try {
                String json = readFileContentStr(configFile.getAbsolutePath());
                // A non-numeric version makes Integer.valueOf throw; the catch keeps the -1
                // default.
                version = parseConfigFileJsonForVersion(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        log.i("获取" + modelData.mModelConfigFile + "当前版本: " + version);
        return version;
    }

    /**
     * 读取文件内容为字符串
     */
    private static String readFileContentStr(String filePath) {
        // Returns null on any IOException, including a missing file. The whole file is read into
        // one array, so a file longer than Integer.MAX_VALUE bytes is refused.
        String fileContent = null;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(filePath));
            try {
                long fileSize = new File(filePath).length();
                if (fileSize > Integer.MAX_VALUE) {
                    throw new IOException("File " + filePath + " too large, was " + fileSize + " bytes.");
                }
                byte[] buffer = new byte[(int) fileSize];
                in.readFully(buffer);
                fileContent = new String(buffer, "UTF-8");
            } finally {
                in.close();
            }
            Log.d("readFileContentStr", "Successfully to read out string from file " + filePath);
        } catch (IOException ioe) {
            fileContent = null;
            Log.d("readFileContentStr", "Fail to read out string from file " + filePath);
        }
        return fileContent;
    }

    private static List<String> parseConfigFileJson(String json) throws Exception {
        // The shared static list is replaced on every call and returned as is, so each parse
        // discards the previous result and all callers share one list object.
        CheckModelUpdateData.modelFileList = new ArrayList<>();
        if (json == null) {
            return CheckModelUpdateData.modelFileList;
        }

        JSONObject jsonObject = ToolUtils.getJSONObject(json);
        if (jsonObject == null) {
            return CheckModelUpdateData.modelFileList;
        }

        // Without a version key the list stays empty, even when file keys are present.
        if (!jsonObject.has("version")) {
            return CheckModelUpdateData.modelFileList;
        }

        // A non-numeric version throws NumberFormatException here, and the exception propagates to
        // the caller.
        CheckModelUpdateData.verson = Integer.valueOf(jsonObject.getString("version"));
        Log.d("parseConfigFileJson", "verson: " + CheckModelUpdateData.verson);

        String filename;
        if (jsonObject.has("detection_param")) {
            filename = jsonObject.getString("detection_param");
            CheckModelUpdateData.modelFileList.add(filename);
        }

        if (jsonObject.has("merge_param")) {
            filename = jsonObject.getString("merge_param");
            CheckModelUpdateData.modelFileList.add(filename);
        }

        // recog holds an array of arrays of objects. For example,
        // {"version":"3","detection_param":"d.bin","recog":[[{"recog_params":"r.bin","labels":"l.txt"}]]}
        // yields [d.bin, r.bin, l.txt]; repeated names are kept twice.
        if (jsonObject.has("recog")) {
            JSONArray recogJsonArray = new JSONArray(jsonObject.getString("recog"));
            for (int i = 0; i < recogJsonArray.length(); i++) {
                JSONArray temp = recogJsonArray.getJSONArray(i);
                for (int j = 0; j < temp.length(); j++) {
                    JSONObject json_obj = ToolUtils.getJSONObject(temp.get(j).toString());
                    if (json_obj.has("recog_params")) {
                        filename = json_obj.getString("recog_params");
                        CheckModelUpdateData.modelFileList.add(filename);
                    }

                    if (json_obj.has("labels")) {
                        filename = json_obj.getString("labels");
                        CheckModelUpdateData.modelFileList.add(filename);
                    }

                    if (json_obj.has("flag_types")) {
                        filename = json_obj.getString("flag_types");
                        CheckModelUpdateData.modelFileList.add(filename);
                    }
                }
            }
        }
        Log.d("parseConfigFileJson", "modelFileList size: " + CheckModelUpdateData.modelFileList.size());
        return CheckModelUpdateData.modelFileList;
    }

    /**
     * 从配置 JSON 字符串中解析版本号
     */
    private static int parseConfigFileJsonForVersion(String json) throws Exception {
        // Uses the same guards as parseConfigFileJson but returns -1 instead of an empty list, and
        // also updates CheckModelUpdateData.verson.
        if (json == null) {
            return TSR_MODEL_VERSION;
        }

        JSONObject jsonObject = ToolUtils.getJSONObject(json);
        if (jsonObject == null) {
            return TSR_MODEL_VERSION;
        }

        if (!jsonObject.has("version")) {
            return TSR_MODEL_VERSION;
        }

        int version = Integer.valueOf(jsonObject.getString("version"));
        CheckModelUpdateData.verson = version;
        return version;
    }
}
