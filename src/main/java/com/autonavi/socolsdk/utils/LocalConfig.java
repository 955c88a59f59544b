/*
 * Persists SDK settings and runtime state as static get/set pairs over Android SharedPreferences.
 * Most keys live in the private file named by SP, per-tag daily upload counters live in the app's
 * default preferences, and engine-facing settings live in the separate NativeConfig file. Getters
 * fall back to a fixed or caller-supplied default when a key is absent. Writers use either
 * commit(), which blocks until the value is on disk, or apply(), which returns at once and writes
 * in the background; a later read in the same process still sees an applied value. Serializable
 * objects pass through one private helper pair that stores them as Base64 text, and the readers
 * without a Context go through SymevoPluginApplication's context.
 */
package com.autonavi.socolsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.business.AppStatus;
import com.autonavi.socolsdk.business.AppUrls;
import com.autonavi.socolsdk.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocalConfig {
    /**
     * Name of the private preferences file used by nearly every accessor below; the key constants
     * that follow are keys inside it, apart from NATIVE_CONFIG, which names a second file.
     */
    public static final String SP = "LocalConfig";
    public static final String CRASHKEY = "isSoCrash";
    public static final String SOVERSION = "SOVERSION";
    public static final String BINVERSION = "BINVERSION";
    public static final String CANRUN = "CANRUN";
    public static final String UP_LOG_COUNT = "UpLogCount";
    public static final String UP_ERROR_COUNT = "UpErrorCount";
    public static final String TAppTask = "AppTask";
    public static final String LastNotifyAutoUpPic = "LastNotifyAutoUpPic"; // 上次通知用户可上去图片
    public static final String UPLOAD_PICTURE_REQUEST_RESULT_STATE = "UploadPictureRequestResultState"; // 上传图片任务的几种请求的结果与时间记录
    public static final String UPLOAD_PICTURE_REQUEST_RESULT_TASK_BUFFER = "UploadPictureRequestResultTaskBuffer"; // 上传图片任务的几种请求的结果与时间记录
    public static final String PLUGIN_APK_FILE_MD5 = "PluginApkFileMD5"; // 插件APK包MD5
    public static final String AUTOADIU = "adiu";
    public static final String AUTODEVICEIDTYPE = "deviceIdType";
    /**
     * These three keys are private, so their values can only be reached through the matching
     * accessors in this class.
     */
    private static final String LogEncryptKey = "LogEncryptKey";
    private static final String ModelDataConfigJson = "ModelDataConfigJson";
    private static final String Params = "Params";
    public static final String CLOSE_AR_NAVI_MUTEX = "closeARNaviMutex";
    public static final String REGISTER_URL = "RegisterUrl";
    public static final String UPDATE_VERSION = "update_version";
    public static final String LOG_UPLOAD_URL = "LogUploadUrl";
    public static final String EVENT_UPLOAD_URL = "EventUploadUrl";
    public static final String AUTOVERSIONNAME = "versionName";
    public static final String TRAFFIC_UPLOAD_URL = "TrafficUploadUrl";
    public static final String TRAFFIC_ALL_APP_UPLOAD_URL = "TrafficAllAppUploadUrl";
    public static final String NATIVE_CONFIG = "NativeConfig";
    private static final String URL_ADDRESS = "UrlAddress";
    private static final String APP_STATUS = "AppStatus";

    public static final String MODEL_VERSION = "model_version";

    private final static Logger log = Logger.getLogger("LocalConfig");

    /**
     * An absent key reads as true, so a fresh install counts as crashed until setCrach stores
     * false; the contains() check only logs the missing key and does not change the result.
     */
    public static boolean isSoCrach(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (!sharedPreferences.contains(CRASHKEY)) {
            log.i(CRASHKEY + "is not exist");

        }
        boolean crach = sharedPreferences.getBoolean(CRASHKEY, true);
        return crach;
    }

    /**
     * Writes with commit() so the flag is on disk before this returns; commit's boolean result is
     * only logged, never passed back to the caller.
     */
    public static void setCrach(Context context, boolean isCrach) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(CRASHKEY, isCrach);
        boolean committed = edit.commit();
        if (committed) {
            log.i(CRASHKEY + "commit ok " + isCrach);
        } else {
            log.i(CRASHKEY + "commit fail " + isCrach);
        }
    }

    /**
     * Same pattern as isSoCrach: an absent key reads as true, so running is allowed until
     * setCanRun stores false.
     */
    public static boolean isCanRun(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        if (!sharedPreferences.contains(CANRUN)) {
            log.i(CANRUN + "is not exist");
        }
        boolean canRun = sharedPreferences.getBoolean(CANRUN, true);
        return canRun;
    }

    /**
     * Synchronous write, like setCrach, but the outcome of commit() is not logged.
     */
    public static void setCanRun(Context context, boolean canRun) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(CANRUN, canRun);
        edit.commit();
    }

    /**
     * Returns 0 until setSoVersion has stored a value.
     */
    public static int getSoVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SOVERSION, 0);
    }

    public static void setSoVersion(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(SOVERSION, version);
        edit.commit();
    }

    /**
     * Returns 0 until setBinVersion has stored a value.
     */
    public static int getBinVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(BINVERSION, 0);
    }

    public static void setBinVersion(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(BINVERSION, version);
        edit.commit();
    }

    // 设置当前版本信息
    public static void setUpdateVersion(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(UPDATE_VERSION, version);
        edit.commit();
    }

    // 获取当前版本信息
    public static int getUpdateVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(UPDATE_VERSION, 0);
    }

    /**
     * Kept as a long rather than an int, and written with apply() instead of commit(), so the
     * setter returns before the disk write finishes; 0 until a version is stored.
     */
    public static long getAppTaskVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(TAppTask, 0);
    }

    public static void setAppTaskVersion(Context context, long version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(TAppTask, version).apply();
    }

    /**
     * Takes no Context and reads through SymevoPluginApplication's context, so that instance must
     * already be available; returns 0 until setNotifyAutoUpPicTime has stored a timestamp.
     */
    public static long getLastNotifyAutoUpPicTime() {
        SharedPreferences sharedPreferences = SymevoPluginApplication.getInstance().getContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(LastNotifyAutoUpPic, 0);
    }

    /**
     * A null context is ignored and nothing is written.
     */
    public static void setNotifyAutoUpPicTime(Context context, long timestamp) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(LastNotifyAutoUpPic, timestamp).apply();
    }

    /**
     * 获取上传图片任务的几种请求的结果与时间记录(3#255#0#1#)
     *
     * @return
     */
    public static String getUploadPictureRequestResultState() {
        // The default string comes back verbatim when nothing is stored; this method does no
        // parsing of its '#'-separated fields.
        SharedPreferences sharedPreferences = SymevoPluginApplication.getInstance().getContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(UPLOAD_PICTURE_REQUEST_RESULT_STATE, "3#255#0#1#");
    }

    /**
     * 设置上传图片任务的几种请求的结果与时间记录 (3#255#0#1#)
     *
     * @param state
     */
    public static void setUploadPictureRequestResultState(Context context, String state) {
        if (null == context) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        // apply() makes this write asynchronous, unlike the commit() setters above.
        edit.putString(UPLOAD_PICTURE_REQUEST_RESULT_STATE, state).apply();
    }

    /**
     * 获取上传队列信息，按#分割
     *
     * @return 分割后的队列信息
     */
    public static String[] getUploadPictureRequestResultTaskBuffer() {
        SharedPreferences sharedPreferences = SymevoPluginApplication.getInstance().getContext().getSharedPreferences(SP, Context.MODE_PRIVATE);

        // split("#") drops trailing empty strings, so the default "##" yields an empty array of
        // length 0 rather than three empty fields, "a#b#" yields ["a","b"], and a stored "" (no
        // separator) yields [""].
        return sharedPreferences.getString(UPLOAD_PICTURE_REQUEST_RESULT_TASK_BUFFER, "##").split("#");
    }

    /**
     * 设置上传队列信息
     *
     * @param state
     */
    public static void setUploadPictureRequestResultTaskBuffer(String state) {
        // Uses the application context like the getter, so no null-context check is needed here;
        // the write is asynchronous via apply().
        SharedPreferences sharedPreferences = SymevoPluginApplication.getInstance().getContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putString(UPLOAD_PICTURE_REQUEST_RESULT_TASK_BUFFER, state).apply();
    }

    /**
     * Read-modify-write of a "date,count" string under the caller's tag in the default
     * preferences. Because getUpLoadCount returns 0 for any date other than today, a value stamped
     * yesterday with count 5 is replaced by today's date with count 1, while today's date with
     * count 2 becomes count 3. A corrupt value reads as 3, so the next update stores 4.
     */
    public static void updateUpLoadCount(Context context, String tag) {
        if (context != null) {
            int count = getUpLoadCount(context, tag);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String date = ToolUtils.getCurrentYYYYMMDD();
            String content = date + "," + (count + 1);
            prefs.edit().putString(tag, content).apply();
        }
    }

    /**
     * Returns 0 for a null context, a missing tag, a value with no comma, or a date other than
     * today; returns 3 when the value does not split into exactly two parts or the count is not an
     * integer.
     */
    public static int getUpLoadCount(Context context, String tag) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String content = prefs.getString(tag, "");
            if (!TextUtils.isEmpty(content) && content.contains(",")) {
                String[] arr = content.split(",");
                // For example "5," splits to ["5"] and returns 3, and "a,b,c" also returns 3,
                // while ",5" splits to ["", "5"] and reaches the date check.
                if (arr.length != 2) {
                    return 3;
                }
                String todayDate = ToolUtils.getCurrentYYYYMMDD();
                // A date mismatch falls through to the final return of 0, which is how the count
                // restarts each day.
                if (todayDate.equals(arr[0])) {
                    try {
                        int count = Integer.parseInt(arr[1]);
                        return count;
                    } catch (Exception e) {
                        //保存异常，当成用完处理。
                        return 3;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads the separate NativeConfig file, so keys here never collide with the SP keys; returns
     * "" when the key is unset.
     */
    public static String getNativeConfig(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NATIVE_CONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Asynchronous write via apply(); the key is whatever the caller passes.
     */
    public static void setNativeConfig(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NATIVE_CONFIG, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static void setPluginApkFileMD5(Context context, String md5) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PLUGIN_APK_FILE_MD5, md5);
        edit.commit();
    }

    /**
     * Like the other string getters in this class, returns "" rather than null when unset, so
     * callers test emptiness.
     */
    public static String getPluginApkFileMD5(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PLUGIN_APK_FILE_MD5, "");
    }

    public static void setAutoAdiu(Context context, String adiu) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(AUTOADIU, adiu);
        edit.commit();
    }

    public static String getAutoAdiu(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(AUTOADIU, "");
    }

    public static void setAutoDeviceIdType(Context context, String deviceIdType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(AUTODEVICEIDTYPE, deviceIdType);
        edit.commit();
    }

    public static String getAutoDeviceIdType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(AUTODEVICEIDTYPE, "");
    }

    public static String getLogEncryptKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LogEncryptKey, "");
    }

    public static void setLogEncryptKey(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(LogEncryptKey, key);
        edit.commit();
    }

    /*-------------------识别模型版本号-------------------*/
    public static void setRecognitionModelVersion(Context context, String distinguishVersion, int version) {
        log.i("setRecognitionModelVersion tsrModelVersion:" + version);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(distinguishVersion, version);
        edit.commit();
    }

    /*-------------------识别模型版本号-------------------*/
    public static int getRecognitionModelVersion(Context context, String distinguishVersion) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(distinguishVersion, -1);
    }

    public static String getModelDataListJson(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(ModelDataConfigJson, "");
    }

    /**
     * Stored as raw text with commit(); nothing here checks that the string is valid JSON.
     */
    public static void setModelDataListJson(Context context, String modeldata) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(ModelDataConfigJson, modeldata);
        edit.commit();
    }

    public static String getPerformanceParam(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);

        return sharedPreferences.getString(Params, "");
    }

    /**
     * Stored under the private Params key with commit(); getPerformanceParam returns "" until this
     * has run.
     */
    public static void setPerformanceParam(Context context, String params) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putString(Params, params);
        edit.commit();
    }

    /**
     * Only fixes the key; the stored value is the Base64 text setObject wrote, so writing this key
     * any other way makes getObject fall back to defaultUrls.
     */
    public static AppUrls getUrlAddress(Context context, AppUrls defaultUrls) {
        return getObject(context, URL_ADDRESS, defaultUrls);
    }

    /**
     * commit() is synchronous, so the URLs are on disk before the reboot that follows a change.
     */
    public static void setUrlAddress(Context context, AppUrls appUrls) {
        setObject(context, URL_ADDRESS, appUrls);
    }

    /**
     * Same contract as getUrlAddress, under the APP_STATUS key.
     */
    public static AppStatus getAppStatus(Context context, AppStatus defaultStatus) {
        return getObject(context, APP_STATUS, defaultStatus);
    }

    public static void setAppStatus(Context context, AppStatus appStatus) {
        setObject(context, APP_STATUS, appStatus);
    }

    /**
     * A stored object is the Base64 text of its Java serialization. Returns a new copy, or the
     * default itself (unchanged) when nothing is stored or the stored copy cannot be read, e.g.
     * after its class changed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T getObject(Context context, String key, T defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // An unset key reads as "", which the next check turns into the default without touching
        // Base64 or serialization.
        String value = sharedPreferences.getString(key, "");
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        // NO_WRAP must match the flag used in setObject; malformed Base64 throws
        // IllegalArgumentException, which the catch below also turns into the default.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            // The cast is unchecked, so a stored object of another type is not caught here but
            // fails in the typed wrapper's return, outside this try.
            return (T) in.readObject();
        } catch (Exception e) {
            log.i(key + " read fail " + e);
            return defaultValue;
        }
    }

    /**
     * Serializes into memory first, so a failure such as NotSerializableException is logged and
     * returns before any write, leaving the previously stored value in place.
     */
    private static void setObject(Context context, String key, Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (Exception e) {
            log.i(key + " write fail " + e);
            return;
        }
        // Reached only after try-with-resources has closed the ObjectOutputStream, which flushes
        // its buffered data into bytes; reading bytes inside the try could miss the tail of the
        // stream.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        edit.commit();
    }

    /**
     * The host's version name, which SymevoPluginBinder stores as NativeConfig "autoVersion".
     */
    public static String getAutoVersionName(Context context) {
        // Returns "" until that NativeConfig key has been written.
        return getNativeConfig(context, "autoVersion");
    }

    /**
     * Stored as NativeConfig "isUploadNmea", "true" only for 1, the value SymevoLocationManager
     * reads at start.
     */
    public static void setUpLoadNmeaValue(Context context, int value) {
        setNativeConfig(context, "isUploadNmea", value == 1 ? "true" : "false");
    }

    /**
     * Nothing in Java reads these back: like picReqMaxTime they are kept as NativeConfig, under
     * the settings' own keys, where the engine reads them through Symevo.getNativeConfig.
     */
    public static void setVideoTimeStrategy(Context context, int time) {
        setNativeConfig(context, "VideoTimeStrategy", String.valueOf(time));
    }

    /**
     * Stored as decimal text, for example 512 becomes "512", written in the background by apply().
     */
    public static void setOverPlusSizeLimitValue(Context context, int value) {
        setNativeConfig(context, "overPlusSizeLimit", String.valueOf(value));
    }

    public static void setPreValueSheetSizeValue(Context context, int value) {
        setNativeConfig(context, "preValueSheetSize", String.valueOf(value));
    }
}
