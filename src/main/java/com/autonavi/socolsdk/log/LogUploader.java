/*
 * Collects the SDK's log text files, zips them into one archive in app storage and posts that
 * archive to the server on a worker thread, deleting the source files only after a successful
 * upload. There are two independent flows. The full-log flow takes error and symevo files; the
 * error-only flow takes error files; each has its own in-progress flag, guarded by a lock on the
 * singleton, and its own daily counter in LocalConfig. prepareUpload and prepareUploadError hand
 * this object to LogManager as its listener, and callback or preUploadErrorCallBack start the
 * matching flow only when told that something changed. Each flag is cleared before each early
 * return and at the end of its worker thread, so a new run of a flow starts only after the
 * previous one has finished or given up.
 */
package com.autonavi.socolsdk.log;

import android.content.Context;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.StorageHelper;
import com.autonavi.socolsdk.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as LogManager's UploaderListener; getInstance creates one instance lazily and hands it
 * out to every caller.
 */
public class LogUploader implements LogManager.UploaderListener {

    /**
     * Application context taken from SymevoPluginApplication; it is used for LogManager,
     * LocalConfig, SymevoRequest and the storage directory.
     */
    private Context mContext;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object; the
     * instance also serves as the lock for both in-progress flags.
     */
    private static volatile LogUploader mInstance;
    /**
     * True from the check-and-set in checkAndUpload until that run ends, so overlapping full-log
     * runs are refused.
     */
    private boolean isUploading = false;
    /**
     * Same role for checkErrorLogAndUpload, kept apart so an error-only upload can run while a
     * full-log upload is in progress.
     */
    private boolean isUploadingErrorLog = false;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; a larger archive is deleted unsent, and because this
     * check comes before the counter update it does not use up a daily attempt.
     */
    private final long ZIP_FILE_MAX_LIMIT = 20 * 1024 * 1024;  //20M

    private LogUploader(Context context) {
        mContext = context;
    }

    public boolean isUploading() {
        synchronized (mInstance) {
            return isUploading;
        }
    }

    public void setIsUploading(boolean isUp) {
        synchronized (mInstance) {
            isUploading = isUp;
        }
    }

    public boolean isUploadingErrorLog() {
        synchronized (mInstance) {
            return isUploadingErrorLog;
        }
    }

    public void setIsUploadingErrorLog(boolean isUp) {
        synchronized (mInstance) {
            isUploadingErrorLog = isUp;
        }
    }

    public static LogUploader getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from creating two instances.
        if (mInstance == null) {
            synchronized (LogUploader.class) {
                if (mInstance == null) {
                    mInstance = new LogUploader(SymevoPluginApplication.getInstance().getContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 重命名临时文件，准备合并日志文件
     */
    public void prepareUpload() {
        LogManager logManager = LogManager.getInstance(mContext);
        // Only starts the rename; the upload itself begins in callback when LogManager reports
        // back through this listener.
        logManager.renameCurrentLog(this);
    }

    /**
     * 准备上传error log
     */
    public void prepareUploadError() {
        LogManager logManager = LogManager.getInstance(mContext);
        logManager.prepareUploadError(this);
    }

    /**
     * 检测并上传日志
     */
    public void checkAndUpload() {
        // The test and the set happen under one lock, so two concurrent callers cannot both pass
        // and start two workers.
        synchronized (mInstance) {
            if (isUploading) return;
            isUploading = true;
        }
        // Per-day attempt count kept under the key "UpLogCount"; it is raised only once an archive
        // is about to be sent.
        int upLogCount = LocalConfig.getUpLoadCount(mContext, "UpLogCount");
        if (upLogCount >= LogManager.MAX_UP_COUNT_ONE_DAY) {
            android.util.Log.i("UpLog", "checkAndUpload:upLogCount > 3");
            setIsUploading(false);
            return;
        }
        // Collected in this order: error_temp, symevo_temp, symevo_current, error_current. Absent or
        // empty files are left out.
        final List<File> listFile = new ArrayList<>();
        File tempErrorFile = LogManager.getNoteFile(mContext,
                "error_temp.txt");
        if (tempErrorFile.exists() && tempErrorFile.length() > 0) {
            listFile.add(tempErrorFile);
        }
        File tempFile = LogManager.getNoteFile(mContext,
                "symevo_temp.txt");
        if (tempFile.exists() && tempFile.length() > 0) {
            listFile.add(tempFile);
        }

        File currentFile = LogManager.getNoteFile(mContext,
                "symevo_current.txt");
        if (currentFile.exists() && currentFile.length() > 0) {
            listFile.add(currentFile);
        }

        File currentErrorFile = LogManager.getNoteFile(mContext,
                "error_current.txt");
        if (currentErrorFile.exists() && currentErrorFile.length() > 0) {
            listFile.add(currentErrorFile);
        }

        // Nothing non-empty to send, so the flag is released right away and no thread or archive
        // is created.
        if (listFile.size() == 0) {
            setIsUploading(false);
            return;
        }

        // Zipping and the network call run off the caller's thread; listFile is final so the
        // anonymous Runnable can capture it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listFile != null && listFile.size() > 0) {
                    File zipFile = createUploadZipFile(listFile);
                    // A null archive means getZipFile or zipping failed, for example when another
                    // archive already got this second's name.
                    if (zipFile == null) {
                        setIsUploading(false);
                        return;
                    }
                    if (zipFile.exists() && zipFile.length() > ZIP_FILE_MAX_LIMIT) {
                        android.util.Log.i("UpLog", "ZIP_FILE_MAX_LIMIT > 20M");
                        zipFile.delete();
                        setIsUploading(false);
                        return;
                    }
                    // The counter is raised before the request, so a failed upload still counts
                    // against the daily limit.
                    LocalConfig.updateUpLoadCount(mContext, "UpLogCount");
                    boolean result = SymevoRequest.upLoadLog(zipFile, mContext);
                    // Source files are removed only on success; after a failure they stay in place
                    // and are picked up by the next run.
                    if (result) {
                        android.util.Log.i("UpLog", "上传成功了");
                        for (File file : listFile) {
                            LogManager.getInstance(mContext).deleteOldTempFile(file);
                        }
                    }
                    //删除合并好的zip文件
                    zipFile.delete();
                }
                // Reached after both success and failure of the upload, so the next call to
                // checkAndUpload can proceed.
                setIsUploading(false);
            }
        }).start();

    }

    /**
     * 检测并上传error log
     */
    public void checkErrorLogAndUpload() {
        android.util.Log.i("UpLog", "checkErrorLogAndUpload ");
        synchronized (mInstance) {
            // Check-and-set under the same lock as the full-log flag, but on the separate error
            // flag.
            if (isUploadingErrorLog) return;
            isUploadingErrorLog = true;
        }
        // Separate daily counter under "UpErrorCount", so error uploads and full-log uploads have
        // their own limits.
        int upErrorCount = LocalConfig.getUpLoadCount(mContext, "UpErrorCount");
        android.util.Log.i("UpLog", "checkErrorLogAndUpload:upErrorCount =" + upErrorCount);
        if (upErrorCount >= LogManager.MAX_UP_COUNT_ONE_DAY) {
            setIsUploadingErrorLog(false);
            return;
        }
        final List<File> listFile = new ArrayList<>();
        File tempErrorFile = LogManager.getNoteFile(mContext,
                "error_temp.txt");
        if (tempErrorFile.exists() && tempErrorFile.length() > 0) {
            listFile.add(tempErrorFile);
        }

        File currentErrorFile = LogManager.getNoteFile(mContext,
                "error_current.txt");
        if (currentErrorFile.exists() && currentErrorFile.length() > 0) {
            listFile.add(currentErrorFile);
        }

        if (listFile.size() == 0) {
            setIsUploadingErrorLog(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // No emptiness check is needed here because the empty case already returned before
                // the thread started.
                File zipFile = createUploadZipFile(listFile);
                if (zipFile == null) {
                    setIsUploadingErrorLog(false);
                    return;
                }
                if (zipFile.exists() && zipFile.length() > ZIP_FILE_MAX_LIMIT) {
                    android.util.Log.i("UpLog", "ZIP_FILE_MAX_LIMIT > 20M");
                    zipFile.delete();
                    setIsUploadingErrorLog(false);
                    return;
                }
                // As in the full-log flow, the attempt is counted before sending, whether or not
                // the upload succeeds.
                LocalConfig.updateUpLoadCount(mContext, "UpErrorCount");
                boolean result = SymevoRequest.upLoadLog(zipFile, mContext);
                if (result) {
                    for (File file : listFile) {
                        LogManager.getInstance(mContext).deleteOldTempFile(file);
                    }
                }
                //删除合并好的zip文件
                zipFile.delete();
                setIsUploadingErrorLog(false);
            }
        }).start();
    }

    @Override
    public boolean callback(boolean isChanged) {
        if (isChanged) {
            // Runs the full-log check only when isChanged is true; the flag is passed back to the
            // caller unchanged either way.
            checkAndUpload();
        }
        return isChanged;
    }

    @Override
    public boolean preUploadErrorCallBack(boolean isChanged) {
        if (isChanged) {
            // Same pattern for the error-only flow.
            checkErrorLogAndUpload();
        }
        return isChanged;
    }


    /**
     * Returns null for a null or empty list without creating a file, and null (the partial zip
     * deleted) when zipping throws IOException.
     */
    private File createUploadZipFile(List<File> files) {
        File zipFile = null;
        if (files != null && files.size() > 0) {
            // The archive file is created empty first; zipFiles then writes into it.
            zipFile = getZipFile();
            try {
                // The progress callback is left empty, so zipping progress is ignored.
                ZipUtil.zipFiles(files, zipFile, new ZipUtil.ZipListener() {
                    @Override
                    public void zipProgress(int progress) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                if (zipFile != null) {
                    zipFile.delete();
                }
                return null;
            }
        }
        return zipFile;
    }

    /**
     * 获取压缩后的zip文件
     */
    private File getZipFile() {
        // Archives go in the app storage directory that StorageHelper returns for this context.
        File storageDirectory = StorageHelper.getAppStorageDirctory(mContext);
        // Named after local time to the second, 14 digits plus ".zip". Of two archives made within
        // the same second, the second gets null, so the uploads never share a file.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String time = format.format(new Date(System.currentTimeMillis()));
        File zipFile = new File(storageDirectory, time + ".zip");
        try {
            // Null is returned when a file with this name exists already, or on IOException.
            if (!zipFile.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return zipFile;
    }

}
