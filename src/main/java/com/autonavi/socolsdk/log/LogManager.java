/*
 * Collects log records on a single background HandlerThread and appends them, encoded, to two
 * files in app storage: one for info and warning entries, one for errors. recordLog posts a
 * WRITELOG message, and the handler thread runs write. At most once every two minutes, write
 * checks file sizes, moves oversized files to temp names and may start an error upload.
 * renameCurrentLog and prepareUploadError queue rename-for-upload steps on the same thread and
 * report the result through the shared UploaderListener. The two static PrintStreams are closed
 * and reopened around every rename or delete, and getInstance must run first because it starts the
 * thread and creates the handler.
 */
package com.autonavi.socolsdk.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.FileUtils;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.NetUtils;
import com.autonavi.socolsdk.utils.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager extends HandlerThread {

    private static final String LOG_ENTRY_FORMAT = "%tF %tT|%d|%s|%s\n";

    public static final String LOG_FILE_NAME = "SYMEVO";
    public static final String LOG_ERROR_FILE_NAME = "ERROR";
    public static final String ERROR_CURRENT = "error_current.txt";
    public static final String ERROR_TEMP = "error_temp.txt";
    public static final String SYMEVO_TEMP = "symevo_temp.txt";
    public static final String SYMEVO_CURRENT = "symevo_current.txt";
    /**
     * Message codes dispatched by the handler built in initHandler.
     */
    public static final int WRITELOG = 1000;
    public static final int RENAME_CURRENT_LOG = 1001;
    public static final int UPLOAD_ERROR = 1002;
    public static final String APP_TAG = "SYMEVO";

    /**
     * 日志以追加的形式写入文件中
     */
    private static PrintStream logStream;
    private static PrintStream errorLogStream;

    /**
     * Created in initHandler on the started thread's looper; recordLog and the public rename
     * methods post to it, so they fail if it is not yet set.
     */
    private Handler mHander;

    /**
     * Level codes written as the second field of each line; write routes 0 to the error file and 1
     * or 2 to the main file, and drops any other value.
     */
    public static final int LOGGR_ERROR = 0;
    public static final int LOGGER_WARNING = 1;
    public static final int LOGGER_INFO = 2;

    /**
     * Limit used only by cleanDir, which deletes any file in the log directory larger than 25 MiB
     * (26,214,400 bytes).
     */
    public static final int MAX_FILE_SIZE = 25 * 1024 * 1024;//最大日志文件25M

    /**
     * Volatile so the unlocked first check in getInstance sees a fully published instance.
     */
    private static volatile LogManager logManager;

    /**
     * Zero means not yet loaded; check then reads the persisted value from SharedPreferences once.
     */
    private long lastCheckTime = 0; // 上次检测时间
    private final long CHECK_FILE_SIZE_INTERVAL = 2 * 60 * 1000L; // 每2分钟检测一次
    private UploaderListener mUploaderListener;

    private static final Charset charset = Charset.forName("UTF-8");

    /**
     * Default key, replaced in the constructor by a stored non-empty key or later by
     * setLogEncryptKey; an empty value disables encoding in encode.
     */
    private static String logEncryptKey = "SYMEVO";

    /**
     * Must be recomputed whenever logEncryptKey changes, since encode reads only these bytes.
     */
    private static byte[] keyBytes = logEncryptKey.getBytes(charset);

    /**
     * Used only inside write to stamp each line.
     */
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Also read by LogFileFilter to match upload candidate names.
     */
    public static final String UPLOAD_PREFIX = "error";
    public static final String UPLOAD_SUFFIX = ".txt";

    public static final int MAX_ERROR_SIZE = 100 * 1024;// 错误日志最大为100k

    private static final String LAST_CHECK_LOG_TIME = "LAST_CHECK_LOG_TIME"; // 最后检测日志时间

    /**
     * Main log file threshold for check: 20 MiB = 20,971,520 bytes.
     */
    public static final int MAX_SYMEVO_SIZE = 20 * 1024 * 1024;//日志最大20M
    /**
     * 当天最大上传次数
     */
    public static final int MAX_UP_COUNT_ONE_DAY = 3;
    public ILogDataUpdateListener mLogDataListener;
    /**
     * Reused for every line; write clears it after each entry so text never carries into the next
     * record.
     */
    private StringBuffer stringBuffer = new StringBuffer();

    /**
     * Both methods are invoked on the handler thread, and only when the upload gates in the
     * corresponding private method pass.
     */
    public interface UploaderListener {
        boolean callback(boolean result);

        boolean preUploadErrorCallBack(boolean result);
    }

    /**
     * The name becomes the thread name. A non-empty key stored in LocalConfig overrides the
     * default key for all later encoding.
     */
    private LogManager(String name) {
        super(name);
        String key = LocalConfig.getLogEncryptKey(PluginManager.getApplicationContext());
        if (!TextUtils.isEmpty(key)) {
            logEncryptKey = key;
            keyBytes = logEncryptKey.getBytes(charset);
        }
    }

    /**
     * Double-checked lazy creation. The thread must be started before initHandler because
     * getLooper only returns a looper for a running thread. The context from the first call is
     * captured by the handler for every later write; contexts from later calls are ignored.
     * cleanDir prunes the directory once at creation.
     */
    public static LogManager getInstance(Context context) {
        if (null == logManager) {
            synchronized (LogManager.class) {
                if (null == logManager) {
                    // Published only once its handler is set, as the check above reads it unlocked.
                    LogManager manager = new LogManager(LOG_FILE_NAME);
                    manager.start();
                    manager.initHandler(context);
                    manager.cleanDir(context);
                    logManager = manager;
                }
            }
        }
        return logManager;
    }

    /**
     * Callable from any thread: the write itself happens later on the handler thread, while the
     * update listener runs right away on the caller's thread, before the entry reaches disk.
     */
    public void recordLog(LogData logData) {
        //按照要求记录日志
        Message message = new Message();
        message.what = WRITELOG;
        message.obj = logData;
        mHander.sendMessage(message);

        if (mLogDataListener != null) {
            mLogDataListener.updateLog(logData);
        }
    }

    /**
     * Synchronized with deleteLogFile and deleteLogDir so a delete cannot close a stream
     * mid-write. Streams are opened lazily and reopened here after any release, so a failed open
     * is retried on the next entry.
     */
    public synchronized void write(LogData logData, Context context) {

        // Records with model name "simple_model" are dropped before any size check or file access.
        if (logData != null && "simple_model".equals(logData.modelName)) { // 简易日志不进行任何处理
            return;
        }
        check(context); // 检测日志大小以及上传日志
        if (logStream == null) {//日志写入流为空时初始化
            initStream(context);
        }
        if (errorLogStream == null) {
            initErrorLogStream(context);
        }

        Date date = new Date();
        // Line layout is time|type|model|info, for example "… |2|Net|connected"; the whole line is
        // encoded as one unit and then terminated with CRLF.
        stringBuffer.append(format.format(date)).append("|").append(logData.type).append("|").append(logData.modelName).append("|").append(logData.info);

        if (logStream != null) {
            if (logData.type == LOGGER_INFO || logData.type == LOGGER_WARNING) {
                logStream.printf("%s", encode(stringBuffer.toString()) + "\r\n");
            }
        }

        if (errorLogStream != null) { //单独写出错误日志
            if (logData.type == LOGGR_ERROR) {
                errorLogStream.printf("%s", encode(stringBuffer.toString()) + "\r\n");
            }
        }
        stringBuffer.setLength(0);
    }

    /**
     * 检测文件大小，以及是否执行日志上传
     */
    private void check(Context context) {
        if (lastCheckTime == 0) {
            lastCheckTime = getLastCheckLogTime(context);
        }
        long currentTime = System.currentTimeMillis();
        // Math.abs also skips the check when the stored time lies up to two minutes ahead of the
        // clock. Example: last check at t, write at t + 90,000 ms; 90,000 < 120,000, so nothing
        // happens.
        if (Math.abs(currentTime - lastCheckTime) < CHECK_FILE_SIZE_INTERVAL) {// 时间间隔太近，不进行处理
            return;
        }
        File logFile = getLogRecordFile(context);
        if (logFile != null && logFile.exists() && logFile.length() > MAX_SYMEVO_SIZE) {
            renameFile(context, logFile, SYMEVO_TEMP);
        }
        File errorLogFile = getErrorLogRecordFile(context);
        if (errorLogFile != null && errorLogFile.exists() && errorLogFile.length() > MAX_ERROR_SIZE) {
            if (renameFile(context, errorLogFile, ERROR_TEMP)) {
                if (isNetAndFlowNormal())
                    LogUploader.getInstance().checkErrorLogAndUpload();
            }
        }
        // The timestamp advances whether or not anything was moved, so the next size check is at
        // least two minutes away.
        updateLastCheckLogTime(context); // 更新最后更新日志时间
    }

    /**
     * Stores the listener in the field shared with prepareUploadError; whichever was set last
     * receives the callback when the queued message runs.
     */
    public void renameCurrentLog(UploaderListener listener) {
        this.mUploaderListener = listener;
        Message message = new Message();
        message.what = RENAME_CURRENT_LOG;
        mHander.sendMessage(message);
    }

    public void prepareUploadError(UploaderListener uploaderListener) {
        mUploaderListener = uploaderListener;
        Message message = new Message();
        message.what = UPLOAD_ERROR;
        mHander.sendMessage(message);
    }

    /**
     * Runs on the handler thread. It returns without calling the listener when the network or
     * traffic check fails, or when today's upload count already reaches 3. Otherwise it reports
     * true if either current file was renamed, or if a non-empty temp file from a size rotation
     * exists.
     */
    private void renameCurrentLog(Context context) {
        if (!isNetAndFlowNormal()) {
            return;
        }
        //检查是否超过一天3次
        long upCount = LocalConfig.getUpLoadCount(SymevoPluginApplication.getInstance().getContext(), "UpLogCount");
        if (upCount >= MAX_UP_COUNT_ONE_DAY) {
            return;
        }
        boolean renameReult = false;

        File logFile = getLogRecordFile(context);
        if (logFile.exists() && logFile.length() > 0) {
            // 重命名名称
            renameReult = renameFile(context, logFile, SYMEVO_CURRENT);
        }
        File errorFile = getErrorLogRecordFile(context);
        if (errorFile.exists() && errorFile.length() > 0) {
            // The non-short-circuit | makes sure the error file is still renamed when the main
            // file rename already succeeded.
            renameReult = renameReult | renameFile(context, errorFile, ERROR_CURRENT);
        }

        if (!renameReult) {
            File note = getNoteFile(context, ERROR_TEMP);
            if (note.exists() && note.length() > 0) {
                renameReult = true;
            }
        }

        if (!renameReult) {
            File note = getNoteFile(context, SYMEVO_TEMP);
            if (note.exists() && note.length() > 0) {
                renameReult = true;
            }
        }
        if (mUploaderListener != null) {
            mUploaderListener.callback(renameReult);
        }
    }

    /**
     * Append mode keeps earlier entries across restarts, and autoflush flushes each printf. If the
     * open fails, logStream stays null, write skips main-file output and retries on the next
     * entry.
     */
    private void initStream(Context context) {

        File logFile = getLogRecordFile(context);
        try {
            logStream = new PrintStream(new FileOutputStream(logFile, true), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void initErrorLogStream(Context context) {
        File logFile = getErrorLogRecordFile(context);
        try {
            errorLogStream = new PrintStream(new FileOutputStream(logFile, true), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three message types run one at a time on this thread, so writes, renames and upload
     * preparation never interleave here. Codes not listed are ignored.
     */
    public void initHandler(final Context context) {
        mHander = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int type = msg.what;
                switch (type) {
                    case WRITELOG:
                        if (msg.obj != null) {
                            write((LogData) msg.obj, context);
                        }
                        break;
                    case RENAME_CURRENT_LOG:
                        renameCurrentLog(context);
                        break;
                    case UPLOAD_ERROR:
                        preUploadError();
                        break;
                }
            }
        };
    }

    /**
     * Nulling the field after closing is what makes write reopen a fresh stream on the next entry.
     */
    private void releaseLogStream() {
        try {
            if (null != logStream) {
                logStream.close();
                logStream = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void releaseErrorLogStream() {
        try {
            if (null != errorLogStream) {
                errorLogStream.close();
                errorLogStream = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            releaseLogStream();
            releaseErrorLogStream();
            mUploaderListener = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 日志文件
    public static File getLogRecordFile(Context context) {
        File file = StorageHelper.getAppStorageDirctory(context);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        return new File(file, LOG_FILE_NAME);
    }

    // 错误日志文件
    public static File getErrorLogRecordFile(Context context) {
        File file = StorageHelper.getAppStorageDirctory(context);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        return new File(file, LOG_ERROR_FILE_NAME);
    }

    // 获取文件路径缓存地址
    public static String getLogRecordFileDir(Context context) {
        File file = StorageHelper.getAppStorageDirctory(context);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    // 更新最后检测时间
    private void updateLastCheckLogTime(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.edit().putLong(LAST_CHECK_LOG_TIME, System.currentTimeMillis()).apply();
                lastCheckTime = System.currentTimeMillis();
            }
        }

    }

    // 获取最后检测时间
    private long getLastCheckLogTime(Context context) {
        long ret = 0;
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                ret = preferences.getLong(LAST_CHECK_LOG_TIME, 0);
            }

        }
        return ret;
    }

    /**
     * Checks the daily error upload count before the network. It then moves the error file to
     * error_current.txt. If there was nothing to move, it still reports success when a non-empty
     * error_temp.txt is waiting. It uses the plugin application's context, not the handler's
     * captured one.
     */
    private void preUploadError() {
        long upErrorCount = LocalConfig.getUpLoadCount(SymevoPluginApplication.getInstance().getContext(), "UpErrorCount");
        if (upErrorCount >= MAX_UP_COUNT_ONE_DAY) {
            android.util.Log.i("UpLog", "checkErrorLogAndUpload:upErrorCount > 3 cannot upload error file");
            return;
        }
        if (!isNetAndFlowNormal()) {
            return;
        }
        File errorFile = getErrorLogRecordFile(SymevoPluginApplication.getInstance().getContext());
        boolean preUploadResult = renameFile(SymevoPluginApplication.getInstance().getContext(), errorFile, ERROR_CURRENT);
        if (!preUploadResult) {
            File note = getNoteFile(SymevoPluginApplication.getInstance().getContext(), ERROR_TEMP);
            if (note.exists() && note.length() > 0) {
                preUploadResult = true;
            }
        }
        if (mUploaderListener != null) {
            mUploaderListener.preUploadErrorCallBack(preUploadResult);
        }
    }

    /**
     * Returns false for a missing or empty source or no storage directory. An existing target is
     * deleted first so the name is free. The stream for the matching log is closed before the move
     * so no entry goes to the moved file, and it is reopened on a new empty file only after a
     * successful rename. After a failed rename the stream stays null until write reopens it.
     */
    private boolean renameFile(Context context, File file, String newName) {
        if (file == null || !file.exists() || file.length() <= 0) {
            return false;
        }

        String path = getLogRecordFileDir(context);
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File note = new File(path, newName);
        boolean flag;
        deleteOldTempFile(note); // 若存在，则需要删除（操作）
        if (newName.equals(ERROR_TEMP) || newName.equals(ERROR_CURRENT)) {
            releaseErrorLogStream();
        } else if (newName.equals(SYMEVO_TEMP) || newName.equals(SYMEVO_CURRENT)) {
            releaseLogStream();
        }
        if (file.renameTo(note)) {
            flag = true;
            if (newName.equals(ERROR_TEMP) || newName.equals(ERROR_CURRENT)) {
                initErrorLogStream(context);
            } else if (newName.equals(SYMEVO_TEMP) || newName.equals(SYMEVO_CURRENT)) {
                initStream(context);
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Returns true when there is nothing to delete, so callers only see false for a failed delete.
     */
    public synchronized boolean deleteOldTempFile(File tmpFile) {
        if (tmpFile != null && tmpFile.exists()) {
            return tmpFile.delete();
        }
        return true;
    }

    /**
     * Keeps only the six known log and rename-target names and deletes everything else in the
     * directory. Kept files larger than 25 MiB are deleted as well. listFiles returns null on an
     * I/O error, and the loop is then skipped.
     */
    private void cleanDir(Context context) {
        File file = StorageHelper.getAppStorageDirctory(context);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        if (file != null && file.exists()) {
            File[] filesArr = file.listFiles();
            if (filesArr != null && filesArr.length > 0) {
                for (File f : filesArr) {
                    if (!f.getName().equals(LOG_FILE_NAME) && !f.getName().equals(LOG_ERROR_FILE_NAME)
                            && !f.getName().equals(SYMEVO_CURRENT) && !f.getName().equals(ERROR_CURRENT)
                            && !f.getName().equals(SYMEVO_TEMP) && !f.getName().equals(ERROR_TEMP)) {
                        f.delete();//Files other than the log files are deleted.
                    }
                    if (f.length() > MAX_FILE_SIZE) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty name or any name other than the four temp and current files.
     */
    public static File getNoteFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else if (!fileName.equals(ERROR_TEMP) && !fileName.equals(SYMEVO_TEMP) && !fileName.equals(SYMEVO_CURRENT) && !fileName.equals(ERROR_CURRENT)) {
            return null;
        }
        File file = StorageHelper.getAppStorageDirctory(context);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        return new File(file, fileName);
    }

    /**
     * Requires TrafficController to report enough remaining traffic for 2048 before NetUtils
     * checks connectivity with the plugin application's context.
     */
    private boolean isNetAndFlowNormal() {
        if (!TrafficController.hasEnoughTrafficCount(2048L)) {
            android.util.Log.i("upLog", "flow size < 2M ");
            return false;
        }
        return NetUtils.checkNet(SymevoPluginApplication.getInstance().getContext());
    }

    // 内部监听日志生成接口
    public interface ILogDataUpdateListener {
        void updateLog(LogData data);
    }

    // 注册日志更新接口
    public void registerLogDataListener(ILogDataUpdateListener listener) {
        this.mLogDataListener = listener;
    }

    // 解绑日志更新接口
    public void unRegisterLogDataListener() {
        mLogDataListener = null;
    }

    /**
     * Closes the matching stream first when the path ends with a log file name, so the deleted
     * file is not left open; the next write recreates it.
     */
    public synchronized void deleteLogFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (path.endsWith(LOG_FILE_NAME)) {
            releaseLogStream();
        }
        if (path.endsWith(LOG_ERROR_FILE_NAME)) {
            releaseErrorLogStream();
        }
        FileUtils.deleteFile(path);
    }

    /**
     * Refuses any path not containing "files/Documents". The two log files are removed through
     * deleteLogFile first so their streams are released before the directory goes.
     */
    public synchronized void deleteLogDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (!path.contains("files/Documents")) {//不包含日志存储路径
            return;
        }
        deleteLogFile(path + "/" + LOG_FILE_NAME);
        deleteLogFile(path + "/" + LOG_ERROR_FILE_NAME);
        FileUtils.deleteDir(new File(path));
    }

    /**
     * Encodes in three steps: Base64 of the UTF-8 text, then each byte XORed with every key byte
     * in turn, then Base64 again with NO_WRAP so the result has no line breaks. XOR is
     * order-independent, so each byte ends up XORed with the XOR of all key bytes. An empty key
     * returns the text unchanged, and any exception also falls back to the plain text.
     */
    private String encode(String source) {
        try {
            if (TextUtils.isEmpty(source)) {
                return "";
            }
            if (TextUtils.isEmpty(logEncryptKey)) { //没有key 不加密原样返回
                return source;
            }
            byte[] bytes = getBase64(source).getBytes(charset);
            int size = bytes.length;

            for (int i = 0; i < size; i++) {
                for (byte j : keyBytes) {
                    bytes[i] = (byte) (bytes[i] ^ j);
                }
            }
            return new String(android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP), "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return source;
    }

    /**
     * The Base64 encoding
     */
    private String getBase64(String msg) {
        byte[] data = null;
        if (null != msg) {
            try {
                data = android.util.Base64.encode(msg.getBytes("utf-8"), android.util.Base64.NO_WRAP);
                return new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * A null key or one longer than 100 characters becomes empty, which turns off encoding for
     * later writes. The key is persisted so the constructor restores it on the next start.
     */
    public void setLogEncryptKey(String key) {
        if (key == null || key.length() > 100) {
            key = "";
        }
        logEncryptKey = key;
        keyBytes = logEncryptKey.getBytes(charset);
        LocalConfig.setLogEncryptKey(PluginManager.getApplicationContext(), key);
    }
}
