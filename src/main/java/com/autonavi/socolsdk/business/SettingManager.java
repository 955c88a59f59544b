/*
 * Keeps a process-wide singleton that holds endpoint URLs, collection status and a task version,
 * which the rest of the SDK reads through its getters, and refreshes them from a remote settings
 * service. The constructor fills built-in default URLs and then overlays whatever LocalConfig has
 * stored. notifyAppSetting, or its current-thread variant, runs at most once per half hour: it
 * builds a request from device parameters and local version numbers and splits the JSON reply into
 * apptask, config, urls and plugin sections. Each section is applied only when present and, for
 * most, only when its version is newer; accepted values go back to LocalConfig and may start or
 * stop work, prepare log upload, hand off a plugin update or reboot the plugin. registerApp
 * separately posts device identity to the register URL and reschedules itself on the main looper
 * with a growing delay until it succeeds.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.Interface.IServiceCallback;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.log.LogManager;
import com.autonavi.socolsdk.log.LogUploader;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.update.CheckUpdateData;
import com.autonavi.socolsdk.update.UpdateManager;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.MD5FileUtil;
import com.autonavi.socolsdk.utils.ToolUtils;
import com.symevo.install.SymevoPath;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 配置中心
 */
public class SettingManager {
    private static final Logger log = Logger.getLogger(SettingManager.class.getSimpleName());
    /**
     * Minimum gap of 1,800,000 ms between two settings requests started by the notify methods.
     */
    private static final long HALF_AN_HOUR_MILLS = 1800 * 1000; //半小时
    /**
     * Created lazily by getInstance and guarded by that method's class-level lock.
     */
    private static SettingManager mInstance;
    /**
     * Retry delay cap of 3,600,000 ms, used from the twelfth registration failure on.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;
    /**
     * Set through setServiceCallback and told only of a successful registration; while it is null,
     * success goes unreported.
     */
    private IServiceCallback mServiceCallback;

    //URL 上报 日志
    public static final String TLogUrl = "UPLOAD_LOG_URL";
    //URL 上报流量
    public static final String TFlowUrl = "UPLOAD_FLOW_URL";
    //URL 配置文件
    public static final String TConfigUrl = "CONFIG_URL";
    //URL 上报轨迹点
    public static final String THighTrkUrl = "TASK_URL";
    //URL 上报图片
    public static final String TUploadPhotoUrl = "UPLOAD_PHOTO_URL";
    //URL 解锁
    public static final String TTaskUnlockUrl = "TASK_BATCH_UNLOCK_URL";
    //URL 遮挡上报
    public static final String TOcclusionStatusUrl = "OCCLUSION_TILT_STATUS_URL";
    //URL 检测的图片
    public static final String TDetectionPhotoUrl = "FILE_UPLOAD_URL";
    //URL 车道线拍摄状态上传
    public static final String TTBTRouteUrl = "TBT_ROUTE_STATUS_URL";
    //URL 注册
    public static final String TRegisterUrl = "APP_REGISTER_URL";
    // URL 未拍摄原因上传
    public static final String TUploadSdcardUrl = "APP_STATUS_URL";
    // URL 中签状态上传
    public static final String TUploadAuthStatusUrl = "AUTO_AUTHORIZE_STATUS_URL";
    // URL 自动适配
    public static final String TUploadFindVideoUrl = "AUTO_ADAPT_URL";

    //URL 重新上锁
    private static final String RELOCK_URL = "TASK_RELOCK_URL";
    //URL 心跳
    public static final String HEART_BEAT_URL = "HEART_BEAT_URL";

    //客户端埋点上传的URL
    public static final String TUploadEventsUrl = "EVENT_TRACKING_URL";

    //配置tag
    public static final String Tconfig = "config";
    //insiderLog上传状态
    public static final String TUploadApplog = "isUploadApplog";
    // 遮挡状态
    public static final String TUploadOcclusion = "isUploadOcclusion";
    // 是否停止采集
    public static final String TStopCollect = "isStopCollect";
    //流量限制
    public static final String TTrafficDataLimit = "trafficDataLimit";
    /**
     * Base registration retry delay in milliseconds; the first five failures wait exactly this
     * long and later ones multiply it.
     */
    public static final int REGISTER_TIMESPAN = 30 * 1000;//注册30s重传
    //task 版本号
    public static final String Ttask_Version = "task_version";
    //URL的tag
    public static final String TUrls = "urls";
    /**
     * Key of the version number read from each of the apptask, config and urls sections and
     * compared with the locally held one.
     */
    public static final String TVersion = "version";
    //插件更新的config_version
    public static final String TConfig_version = "config_version";
    // 插件更新的routing version
    public static final String TRoutingversion = "routing_version";
    // apptask tag
    public static final String Tapptask = "apptask";
    // plugin 更新
    public static final String TPlugin = "plugin";

    /**
     * 30,000 ms window that testIntercept checks against the same last-refresh timestamp the
     * notify methods use.
     */
    private static final long HALF_A_MINUTE_MILLS = 30 * 1000; //半分钟
    /**
     * 时间策略
     */
    public static final String TVideoTimeStrategy = "VideoTimeStrategy";

    /**
     * 是否上传Nmea
     */
    public static final String IsUpLoadNmea = "isUpLoadNmea";

    /**
     * 溢出流量阀值flgb
     */
    public static final String overPlusSizeLimit = "overPlusSizeLimit";

    /**
     * 溢出流量预判阀值flqy
     */
    public static final String preValueSheetSize = "preValueSheetSize";

    /**
     * 获取飞检图片的最大时间
     */
    public static final String picReqMaxTime = "picReqMaxTime";

    /**
     * 解锁的最大时间
     */
    public static final String relockMaxTime = "relockMaxTime";

    /**
     * 延迟请求的时间
     */
    public static final String pkgDataCacheTime = "pkgDataCacheTime";

    /**
     * 上报图片的格式，取值0-2
     */
    public static final String picFormat = "picFormat";

    /**
     * 低质图片上报开关，true-开启，false-关闭
     */
    public static final String lowQualitySwitch = "lowQualitySwitch";

    /**
     * sdk_trk日志加密秘钥
     */
    public static final String logEncryptKey = "logEncryptKey";

    /**
     * 是否使用心跳任务
     */
    public static final String useHeartTask = "useHeartTask";


    /**
     *  是否自动重建数据库
     */
    public static final String autoRebuildDB = "autoRebuildDB";

    /**
     * Live endpoint set: it starts as the constructor defaults, is replaced by the stored set in
     * initUrl and by server data in parseUrlJson.
     */
    private AppUrls mAppUrls = new AppUrls();
    /**
     * Collection status and traffic limit; its version gates updates in parseConfigJson and is
     * sent as config_version.
     */
    private AppStatus mAppStatus = new AppStatus();
    /**
     * Last accepted apptask version, loaded from LocalConfig and sent as task_version; only a
     * larger version from the server replaces it.
     */
    private long mLAppTaskVersion = 0;

    /**
     * Wall-clock start time of the last settings request; 0 means none yet, which lets the first
     * notify call through at once.
     */
    private long mLastUpdateTime = 0;

    /**
     * 注册是否成功
     */
    private boolean mRegisterSuccess = false;

    /**
     * 注册失败重试次数
     */
    private int registerRetryCount = 0;

    /**
     * Cancelled and cleared in stopRetryTimer when non-null; the retries themselves are posted to
     * mRetryHandler.
     */
    private java.util.Timer mReisterRetryTimer;

    /**
     * Fills every URL with a built-in default and sets version 0 before initUrl, so any URL the
     * stored configuration cannot supply still has a value.
     */
    private SettingManager() {
        mAppUrls.version = 0;
        mAppUrls.SettingUrl = "https://api.example/app/getAppConfig";
        mAppUrls.LogUrl = "https://api.example/task/upload-log";
        mAppUrls.FlowUrl = "https://api.example/app/upload-data-traffic";
        mAppUrls.ConfigUrl = "https://api.example/upgrade/config";
        mAppUrls.HighTrkUrl = "https://trk.example/task/highTrkPoint";
        mAppUrls.UploadPhotoUrl = "https://trk.example/trk/trkImageUpload";
        mAppUrls.TaskUnlockUrl = "https://api.example/task/release/batch";
        mAppUrls.OcclusionStatusUrl = "https://api.example/app/status/occlusiontilt"; //遮挡URL
        mAppUrls.DetectionPhotoUrl = "https://trk.example/file/fileUpload";
        mAppUrls.TBTRouteUrl = "https://radar.example/ws/transfer/traffic/radar/"; //车道线拍摄状态上传URL
        mAppUrls.RegisterUrl = "https://api.example/app/register";
        mAppUrls.UploadSdcardStatusUrl = "https://api.example/app/status";
        mAppUrls.UploadAutoAuthStatusUrl = "https://api.example/app/status/authorize";
        mAppUrls.UploadFindVideoUrl = "https://api.example/app/autoAdaptDetail";
        mAppUrls.RelockUrl = "https://trk.example/task/relock"; //重新上锁
        mAppUrls.UploadEventsUrl = "https://api.example/app/event-tracking";
        mAppUrls.HeartBeatUrl = "https://trk.example/heartbeat";
        initUrl();
    }

    /**
     * Runs once, from the constructor: it overlays stored URLs, status and task version, then
     * patches four URLs that may be empty in the stored data.
     */
    private void initUrl() {
        // Keeps a reference to the default-filled object so its values can be copied back after
        // LocalConfig returns the stored set.
        AppUrls defaultAppUrls = mAppUrls;
        // LocalConfig receives the defaults as its fallback argument, and its result becomes the
        // live set.
        mAppUrls = LocalConfig.getUrlAddress(PluginManager.getPluginContext(), mAppUrls);

        // A stored set may lack the find-video URL; the default is copied in so the URL is not
        // empty after startup.
        if (TextUtils.isEmpty(mAppUrls.UploadFindVideoUrl)) {
            mAppUrls.UploadFindVideoUrl = defaultAppUrls.UploadFindVideoUrl;
            log.i("defaultAppUrls.UploadFindVideoUrl = " + defaultAppUrls.UploadFindVideoUrl);
        }

        // Status is restored with the current object as fallback; the task version is read
        // directly without one.
        mAppStatus = LocalConfig.getAppStatus(PluginManager.getPluginContext(), mAppStatus);
        mLAppTaskVersion = LocalConfig.getAppTaskVersion(PluginManager.getPluginContext());

        if (TextUtils.isEmpty(mAppUrls.RelockUrl)) {
            mAppUrls.RelockUrl = defaultAppUrls.RelockUrl;
            log.i("defaultAppUrls.RelockUrl = " + defaultAppUrls.RelockUrl);
        }

        //兼容判断
        if (TextUtils.isEmpty(mAppUrls.UploadEventsUrl)) {
            // Same fallback as for the find-video and relock URLs, logged as a warning because the
            // stored set lacked the event-tracking URL.
            mAppUrls.UploadEventsUrl = defaultAppUrls.UploadEventsUrl;
            log.w("没有找到上传埋点用的URL！使用默认的URL！");
        }

        //兼容判断
        if (TextUtils.isEmpty(mAppUrls.HeartBeatUrl)) {
            // Heartbeat URL gets the same fallback.
            mAppUrls.HeartBeatUrl = defaultAppUrls.HeartBeatUrl;
            log.w("没有找到心跳的URL！使用默认的URL！");
        }
        // Logs both loaded versions, which are the values the next settings request will report.
        log.i("Url Version = " + mAppUrls.version + ",Status Version = " + mAppStatus.version);
    }


    /**
     * Synchronized lazy singleton: concurrent first callers build only one instance, and that
     * first call runs the constructor, which reads stored settings through PluginManager's plugin
     * context.
     */
    public synchronized static SettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new SettingManager();
        }
        return mInstance;
    }

    /**
     * 设置service通知回调
     * @param callback
     */
    public void setServiceCallback(IServiceCallback callback) {
        this.mServiceCallback = callback;
    }

    /**
     * Starts a background refresh at most once per half hour. Example: the first call, with
     * mLastUpdateTime 0, runs; a call 20 minutes later is skipped; one at 31 minutes runs. The
     * time is stamped before the thread starts, so a request that is refused for low traffic or
     * fails still uses up the window.
     */
    public void notifyAppSetting() {
        //半个小时才去更新一次状态
        if (mLastUpdateTime <= 0 || System.currentTimeMillis() - mLastUpdateTime >= HALF_AN_HOUR_MILLS) {
            // Stamped before the worker starts, so calls that arrive while the request is still
            // running see a fresh timestamp and start no second one.
            mLastUpdateTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAppSetting();
                }
            }).start();
        }
    }

    /**
     * 在当前的线程执行
     */
    public void notifyAppSettingOnCurrentThread() {
        //半个小时才去更新一次状态
        if (mLastUpdateTime <= 0 || System.currentTimeMillis() - mLastUpdateTime >= HALF_AN_HOUR_MILLS) {
            // Same half-hour gate and same timestamp as notifyAppSetting, so a refresh through
            // either method holds off the other; here the caller blocks until getAppSetting
            // returns.
            mLastUpdateTime = System.currentTimeMillis();
            getAppSetting();
        }
    }

    /**
     * Incremented once for each testIntercept call that passes the time check.
     */
    private static int indexOfAddPhotoToUploadQueue;

    public void testIntercept() {
        // Uses the 30-second window on the settings timestamp without updating it, so while no
        // refresh has run, or the last one is at least 30 s old, every call triggers another
        // intercept.
        if (mLastUpdateTime <= 0 || System.currentTimeMillis() - mLastUpdateTime >= HALF_A_MINUTE_MILLS) {
            log.i("Start testIntercept");
            indexOfAddPhotoToUploadQueue++;
            Symevo.getInstance().testInterceptPhoto("Intercept", 0);
        }
    }

    /**
     * Posts device identity to the register URL on a new thread. Success cancels pending retries
     * and notifies the callback; failure calls startRetryTimer, which later calls back into this
     * method.
     */
    public void registerApp(Context context) {
        // ICCID and IMSI are read on the caller's thread with the given context before the worker
        // starts; the worker builds and sends the request.
        final String iccid = ToolUtils.getIccid(context);
        final String imsi = ToolUtils.getIMSI(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Needed only for the last known coordinates appended near the end.
                SymevoLocationManager locationManager = SymevoLocationManager.getInstance(context);
                //注册URL上
                StringBuilder pramas = new StringBuilder();
                // Fixed fields are always sent, with isTest hard-coded to 0; the optional fields
                // below are appended only when non-empty, so the server gets no key rather than an
                // empty value.
                pramas.append("imei=").append(SymevoPhoneInfo.getImei())
                        .append("&channelID=").append(SymevoPhoneInfo.getChannelId())
                        .append("&iccid=").append(iccid)
                        .append("&apkVersion=").append(Constants.SYMEVO_HOST_VERSION)
                        .append("&pluginVersion=").append(PluginManager.getPluginVersion())
                        .append("&isTest=").append(0)
                        .append("&deviceType=").append(ToolUtils.getDeviceType());
                String deviceId = SymevoPhoneInfo.getUuid();
                if (!TextUtils.isEmpty(deviceId)) {
                    pramas.append("&uuid=").append(deviceId);
                }

                if (!TextUtils.isEmpty(imsi)) {
                    pramas.append("&imsi=").append(imsi);
                    Log.i("Test", "imsi = " + imsi);
                }

                // Registration reads the token from shared preferences, while the setting request
                // uses SymevoPhoneInfo.getToken.
                String token = ToolUtils.getTokenFromSharedPreference();
                if (!TextUtils.isEmpty(token)) {
                    pramas.append("&token=").append(token);
                }

                //尝试去取Auto设置
                String adiu = LocalConfig.getAutoAdiu(context);
                if (!TextUtils.isEmpty(adiu)) {
                    pramas.append("&adiu=").append(adiu);
                }

                String autoVersionName = LocalConfig.getAutoVersionName(context);
                if (!TextUtils.isEmpty(autoVersionName)) {
                    pramas.append("&autoVersion=").append(autoVersionName);
                }

                String autoDeviceIdType = LocalConfig.getAutoDeviceIdType(context);
                if (!TextUtils.isEmpty(autoDeviceIdType)) {
                    pramas.append("&autoDeviceIdType=").append(autoDeviceIdType);
                }

                double x = locationManager.getLatestX();
                double y = locationManager.getLatestY();
                // Coordinates go out only when both are positive; zero or a negative value on
                // either axis drops both.
                if (x > 0 && y > 0) { // 有定位
                    pramas.append("&x=").append(x).append("&y=").append(y);
                }

                // 日志中隐藏token
                String logPramas = pramas.toString();
                // Masks only the exact token substring in the logged copy; the request still
                // carries the real token.
                if (!TextUtils.isEmpty(token)) {
                    logPramas = logPramas.replace("&token=" + token, "&token=***");
                }
                log.i("注册参数:" + logPramas);
                // Blocking network call on this worker thread; its boolean result is kept in
                // mRegisterSuccess.
                mRegisterSuccess = SymevoRequest.registerApp(getRegisterUrl(), pramas.toString());
                if (mRegisterSuccess) {
                    stopRetryTimer();
                    if (mServiceCallback != null) {
                        mServiceCallback.registerSuccess();
                    }
                } else {
                    log.i("注册失败!");
                    // Each failed attempt queues at most one delayed successor, so attempts
                    // started by retries form a single chain.
                    startRetryTimer();
                }
            }
        }).start();
    }

    /**
     * Cancelled and cleared in stopRetryTimer when set.
     */
    private TimerTask mRetryUploadTimerTask = null;
    /**
     * Retry runnables wait on the main looper through this handler; only this class can post to
     * it.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    /**
     * 注册失败后启动重试
     */
    private void startRetryTimer() {
        // Counts failures across all attempts; the 100th failure still queues a retry, and from
        // the 101st on none is queued.
        registerRetryCount++;
        if (registerRetryCount <= 100) {
            long period = REGISTER_TIMESPAN;
            int DEFAULT_COUNT = 0;
            int HALF_ONE_MINUTE_COUNT = 5;
            int ONE_HOUR_MIN_COUNT = 11;
            int BASE_NUM = 2;
            // Delay tiers by failure count: failures 1 to 5 wait 30 s.
            if (registerRetryCount > DEFAULT_COUNT && registerRetryCount <= HALF_ONE_MINUTE_COUNT) { // //默认30s 最多5次
                period = REGISTER_TIMESPAN;
            } else if (registerRetryCount > HALF_ONE_MINUTE_COUNT && registerRetryCount <= ONE_HOUR_MIN_COUNT) {
                // Doubling tier for failures 6 to 11: 2^(count-5) times 30 s. For example, 6 gives
                // 60 s, 8 gives 240 s and 11 gives 1,920 s (32 minutes).
                period =  (long) (Math.pow(BASE_NUM, registerRetryCount - HALF_ONE_MINUTE_COUNT)) * REGISTER_TIMESPAN;
            } else if (registerRetryCount > ONE_HOUR_MIN_COUNT) {
                // Failures 12 to 100 wait a flat hour.
                period = ONE_HOUR; //一个小时
            }

            log.i(period + "ms 后再次尝试注册");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Fetches the application context when the retry fires, rather than reusing
                    // the context passed to the failed attempt.
                    Context context = SymevoPluginApplication.getInstance().getContext();
                    registerApp(context);
                }
            };
            // The retry is posted to the main looper, but registerApp starts its own thread, so
            // the network call still runs off the main thread. A success removes it.
            mRetryHandler.postDelayed(runnable, period);
        }
    }

    /**
     * Called after a successful registration.
     */
    private void stopRetryTimer() {
        // A null token removes every runnable and message queued on this handler, which here means
        // the pending registration retries.
        mRetryHandler.removeCallbacksAndMessages(null);
        if (mRetryUploadTimerTask != null) {
            mRetryUploadTimerTask.cancel();
            mRetryUploadTimerTask = null;
        }

        if (mReisterRetryTimer != null) {
            mReisterRetryTimer.cancel();
            mReisterRetryTimer = null;
        }
    }

    /**
     * Synchronized so that background and current-thread refreshes never build and parse responses
     * at the same time; both change mAppUrls, mAppStatus and mLAppTaskVersion.
     */
    private synchronized void getAppSetting() {
        // Asks TrafficController for a count of 2 before spending data. On refusal nothing is
        // sent, and because the caller already stamped mLastUpdateTime, the next try waits a half
        // hour.
        boolean hasTrafficCount = TrafficController.hasEnoughTrafficCount(2);

        if (!hasTrafficCount) { // 没有足够的流量进行配置中心请求
            log.w("没有足够的流量请求AppSetting");
            return;
        }

        Context context = SymevoPluginApplication.getInstance().getContext();
        StringBuilder pramas = new StringBuilder();
        // Reports the local URL, status and task versions; the parse methods below accept only
        // sections whose version is larger than these.
        pramas.append(ToolUtils.getNormalizeParas(context))
                .append('&').append(TRoutingversion).append('=').append(mAppUrls.version)
                .append('&').append(TConfig_version).append('=').append(mAppStatus.version)
                .append("&supportHttps=1")
                .append('&').append(Ttask_Version).append('=').append(mLAppTaskVersion)
                .append("&channel_id=").append(SymevoPhoneInfo.getChannelId());
        // The stored MD5 is sent only when it matches a fresh hash of the installed plugin APK; a
        // missing or empty file, or a read error, leaves md5 null and the parameter absent.
        String storedMd5 = LocalConfig.getPluginApkFileMD5(SymevoPluginApplication.getInstance().getContext());
        if (!TextUtils.isEmpty(storedMd5)) {
            File f = SymevoPath.getInstalledApk(SymevoPluginApplication.getInstance().getContext());
            String md5 = null;
            if (f != null) {
                try {
                    if (f.length() > 0) {
                        md5 = MD5FileUtil.getMd5ByFile(f);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // storedMd5 is known non-empty here, so calling equals on it also covers the case
            // where md5 is null.
            if (storedMd5.equals(md5)) {
                pramas.append("&md5=").append(storedMd5);
            }
        }
        String token = SymevoPhoneInfo.getToken();
        if (!TextUtils.isEmpty(token)) {
            pramas.append("&token=").append(token);
        }
        log.i("即将请求AppSetting");
        // 日志中隐藏token
        String logPramas = pramas.toString();
        if (!TextUtils.isEmpty(token)) {
            logPramas = logPramas.replace("&token=" + token, "&token=***");
        }
        // The masked string goes to both the platform log and the SDK logger; the unmasked one is
        // what gets sent.
        Log.d(SettingManager.class.getSimpleName(), logPramas);
        log.i(logPramas);
        // Blocking call; an empty or null reply is dropped without logging.
        String responseJson = SymevoRequest.getAppSetting(mAppUrls.SettingUrl, pramas.toString());
        if (!TextUtils.isEmpty(responseJson)) {
            try {
                // Sections are applied inside parseResponseJson as a side effect; the returned
                // flag only decides whether the raw reply is logged.
                UrlJson mUrlJson = parseResponseJson(responseJson);
                if (!mUrlJson.success) {
                    log.i("getAppSetting:"+responseJson);
                }
            } catch (Exception e) {
                // A section that was applied before the exception keeps its changes.
                e.printStackTrace();
                log.i("getAppSetting error:"+responseJson);
            }
        }
    }

    /**
     * Result of parseResponseJson; success stays false unless the envelope parses and reports
     * true.
     */
    private class UrlJson {
        public boolean success;
        public String code;
        public String description;
    }


    /**
     * Checks the envelope, then hands each section to its parser in the order apptask, config,
     * urls, plugin. Each parser catches its own JSONException, so a bad section does not stop the
     * later ones.
     */
    private UrlJson parseResponseJson(String settingJson) throws Exception {
        log.i("处理SettingResponseJson");
        final UrlJson mUrlJson = new UrlJson();
        mUrlJson.success = false;

        // A null result from ToolUtils, like a missing success, code or resultMap key, leaves
        // success false.
        JSONObject baseJson = ToolUtils.getJSONObject(settingJson);
        if (baseJson != null && baseJson.has("success") && baseJson.has("code") && baseJson.has("resultMap")) {
            mUrlJson.success = baseJson.getBoolean("success");
            // A reply reporting success false returns at once with code unset.
            if (mUrlJson.success) {
                mUrlJson.code = baseJson.getString("code");
                // org.json's getJSONObject throws when a key is missing or is not an object, so
                // resultMap must be present. Each of the four sections below is optional: one that
                // is missing or not an object is skipped and the others are still applied.
                JSONObject dataJson = baseJson.getJSONObject("resultMap");
                if (dataJson == null) {
                    mUrlJson.success = false;
                } else {
                    JSONObject appTaskJson = dataJson.optJSONObject(Tapptask);
                    if (appTaskJson != null) {
                        parseAppTaskJson(appTaskJson);
                    }
                    JSONObject configJson = dataJson.optJSONObject(Tconfig);
                    if (configJson != null) {
                        parseConfigJson(configJson);
                    }

                    // URLs are applied after apptask and config, and parseUrlJson may call
                    // PluginManager.reboot, so plugin update handling runs only after that call
                    // returns.
                    JSONObject urlsJson = dataJson.optJSONObject(TUrls);
                    if (urlsJson != null) {
                        parseUrlJson(urlsJson);
                    }

                    JSONObject updateJson = dataJson.optJSONObject(SettingManager.TPlugin);
                    if (updateJson != null) {
                        parseUpdateJson(updateJson);
                    }
                }
            }
        }
        return mUrlJson;
    }

    /**
     * Acts only on a newer version that carries isUploadApplog. The flag chooses between
     * LogUploader's two prepare methods, and the version is saved so the same instruction is not
     * repeated. Example: local 3 and server 4 with true triggers prepareUpload and saves 4; a
     * later reply still at 4 does nothing.
     */
    private void parseAppTaskJson(JSONObject baseJson) {
        try {
            // A missing or non-numeric version throws and is caught below, leaving the state
            // untouched.
            long version = baseJson.getLong(TVersion);
            if (version > mLAppTaskVersion && baseJson.has(TUploadApplog)) {
                boolean update = baseJson.getBoolean(TUploadApplog);
                mLAppTaskVersion = version;
                if (update) {
                    LogUploader.getInstance().prepareUpload();
                } else {
                    LogUploader.getInstance().prepareUploadError();
                }
                LocalConfig.setAppTaskVersion(PluginManager.getPluginContext(), mLAppTaskVersion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds update data only when all five required keys are present; any other plugin section is
     * ignored.
     */
    private void parseUpdateJson(JSONObject updateJson) {
        log.i("处理UpdateJson");
        try {
            if (updateJson.has(CheckUpdateData.TisForced)
                    && updateJson.has(CheckUpdateData.Tmd5)
                    && updateJson.has(CheckUpdateData.Turl)
                    && updateJson.has(CheckUpdateData.Tversion)
                    && updateJson.has(CheckUpdateData.TType)
                    ) {
                CheckUpdateData data = new CheckUpdateData();
                data.isForced = updateJson.getBoolean(CheckUpdateData.TisForced);
                data.md5 = updateJson.getString(CheckUpdateData.Tmd5);
                data.url = updateJson.getString(CheckUpdateData.Turl);
                data.type = updateJson.getString(CheckUpdateData.TType);
                data.version = updateJson.getInt(CheckUpdateData.Tversion);

                log.d("update:" + updateJson.toString());

                // isUseRange defaults to 1 when the key is absent, and optInt also falls back to 1
                // when the value cannot be read as an int.
                int isUseRangeDefault = 1;
                data.isUseRange = isUseRangeDefault;
                if (updateJson.has(CheckUpdateData.TisUseRange)) {
                    data.isUseRange = updateJson.optInt(CheckUpdateData.TisUseRange, isUseRangeDefault);
                }

                // No version comparison happens here; UpdateManager receives every complete plugin
                // section.
                UpdateManager updateManager = UpdateManager.getInstance();
                updateManager.processCheckUpdate(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the endpoint set only when the version is newer and all sixteen keys are present,
     * so the URLs are replaced together or not at all. The settings URL itself is never taken from
     * the reply.
     */
    private void parseUrlJson(JSONObject urlJson) {
        try {
            long version = urlJson.getLong(TVersion);
            if (version > mAppUrls.version
                    && urlJson.has(TConfigUrl)
                    && urlJson.has(TTaskUnlockUrl)
                    && urlJson.has(TTBTRouteUrl) //车道
                    && urlJson.has(TOcclusionStatusUrl)
                    && urlJson.has(TFlowUrl)
                    && urlJson.has(THighTrkUrl)
                    && urlJson.has(TLogUrl)
                    && urlJson.has(TUploadPhotoUrl)
                    && urlJson.has(TDetectionPhotoUrl)
                    && urlJson.has(TRegisterUrl)
                    && urlJson.has(TUploadSdcardUrl)
                    && urlJson.has(TUploadAuthStatusUrl)
                    && urlJson.has(TUploadFindVideoUrl)
                    && urlJson.has(RELOCK_URL)
                    && urlJson.has(HEART_BEAT_URL)
                    && urlJson.has(TUploadEventsUrl)
                    ) {
                // Values are read into locals first, so a JSONException on any of them stops the
                // method before mAppUrls is touched.
                String configUrl = urlJson.getString(TConfigUrl);
                String unlockUrl = urlJson.getString(TTaskUnlockUrl);
                String tbtRouteUrl = urlJson.getString(TTBTRouteUrl);
                String updateLogUrl = urlJson.getString(TLogUrl);
                String flowUrl = urlJson.getString(TFlowUrl);
                String highTrkUrl = urlJson.getString(THighTrkUrl);
                String uploadPhotoUrl = urlJson.getString(TUploadPhotoUrl);
                String occlusionStatusUrl = urlJson.getString(TOcclusionStatusUrl);
                String detectionPhotoUrl = urlJson.getString(TDetectionPhotoUrl);
                String registerUrl = urlJson.getString(TRegisterUrl);
                String uploadSdcardUrl = urlJson.getString(TUploadSdcardUrl);
                String uploadAuthStatusUrl = urlJson.getString(TUploadAuthStatusUrl);
                String uploadFindVideoUrl = urlJson.getString(TUploadFindVideoUrl);
                String heartBeatUrl = urlJson.getString(HEART_BEAT_URL);
                String uploadEventUrl = urlJson.getString(TUploadEventsUrl);

                boolean isAnyUrlNull = configUrl == null || unlockUrl == null || tbtRouteUrl == null || updateLogUrl == null ||
                        flowUrl == null || highTrkUrl == null || uploadPhotoUrl == null ||occlusionStatusUrl == null ||
                        detectionPhotoUrl == null || registerUrl == null || uploadSdcardUrl == null || uploadAuthStatusUrl == null ||
                        uploadFindVideoUrl == null || heartBeatUrl == null || uploadEventUrl == null;
                if (isAnyUrlNull) {
                    log.e("URL中有为null的情况");
                } else {
                    mAppUrls.ConfigUrl = urlJson.getString(TConfigUrl);
                    mAppUrls.TaskUnlockUrl = urlJson.getString(TTaskUnlockUrl);
                    mAppUrls.TBTRouteUrl = urlJson.getString(TTBTRouteUrl); //车道寻线
                    mAppUrls.LogUrl = urlJson.getString(TLogUrl);
                    mAppUrls.FlowUrl = urlJson.getString(TFlowUrl);
                    mAppUrls.HighTrkUrl = urlJson.getString(THighTrkUrl);
                    mAppUrls.UploadPhotoUrl = urlJson.getString(TUploadPhotoUrl);
                    mAppUrls.OcclusionStatusUrl = urlJson.getString(TOcclusionStatusUrl);
                    mAppUrls.DetectionPhotoUrl = urlJson.getString(TDetectionPhotoUrl);
                    mAppUrls.RegisterUrl = urlJson.getString(TRegisterUrl);
                    mAppUrls.UploadSdcardStatusUrl = urlJson.getString(TUploadSdcardUrl);
                    mAppUrls.UploadAutoAuthStatusUrl = urlJson.getString(TUploadAuthStatusUrl);
                    mAppUrls.UploadFindVideoUrl = urlJson.getString(TUploadFindVideoUrl);
                    mAppUrls.RelockUrl = urlJson.getString(RELOCK_URL);
                    mAppUrls.HeartBeatUrl = urlJson.getString(HEART_BEAT_URL);
                    mAppUrls.UploadEventsUrl = uploadEventUrl;
                    // The version is stored with the URLs, so the next request reports it and an
                    // equal version is not applied again.
                    mAppUrls.version = version;
                    // Persisted before the reboot call, so the new set is what initUrl loads on
                    // the next construction.
                    LocalConfig.setUrlAddress(PluginManager.getPluginContext(), mAppUrls);
                    log.d("URL更新，即将重启");
                    // Called after every accepted URL update.
                    PluginManager.reboot(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two parts: a versioned status block, then independent keys written on every reply
     * regardless of version, with defaults written for several keys that are absent.
     */
    private void parseConfigJson(JSONObject configJson) {
        try {
            // A missing version throws at once, so none of the unversioned keys below are written
            // for that reply.
            long version = configJson.getLong(TVersion);
            // Previous stop flag, kept to detect a change.
            boolean isStopCollect_pre = mAppStatus.isStopCollect;
            // The status block needs a newer version and all three keys isStopCollect,
            // isUploadOcclusion and trafficDataLimit.
            if (version > mAppStatus.version && configJson.has(TStopCollect)
                    && configJson.has(TUploadOcclusion) && configJson.has(TTrafficDataLimit)) {
                mAppStatus.isStopCollect = configJson.getBoolean(TStopCollect);
                mAppStatus.isUploadOcclusion = false;
                mAppStatus.version = version;
                // The double is narrowed to float; getTrafficLimit returns this value.
                mAppStatus.fTrafficDataLimit = (float) (configJson.getDouble(TTrafficDataLimit));
                LocalConfig.setAppStatus(PluginManager.getPluginContext(), mAppStatus);

                // startWork is called only when the stop flag actually changes; passing the
                // inverse means a cleared stop flag starts work and a set one stops it.
                if (isStopCollect_pre != mAppStatus.isStopCollect) {
                    log.i("startWork:" + !mAppStatus.isStopCollect);
                    Symevo.getInstance().startWork(!mAppStatus.isStopCollect);
                }

            }

            if (configJson.has(TVideoTimeStrategy)) {
                String videoTimeStrategy = configJson.getString(TVideoTimeStrategy);
                int time = 0;
                // An empty string stores 0. A non-numeric one throws NumberFormatException, which
                // the outer catch swallows, skipping every later key.
                if (!TextUtils.isEmpty(videoTimeStrategy)) {
                    time = Integer.parseInt(videoTimeStrategy);
                }
                LocalConfig.setVideoTimeStrategy(PluginManager.getApplicationContext(), time);
                log.i("videoTimeStrategy = " + time);
            }

            if (configJson.has(IsUpLoadNmea)) {
                String issetNmea = configJson.getString(IsUpLoadNmea);
                int nmea = 0;
                if (!TextUtils.isEmpty(issetNmea)) {
                    nmea = Integer.parseInt(issetNmea);
                }
                LocalConfig.setUpLoadNmeaValue(PluginManager.getApplicationContext(), nmea);
                // Only the value 1 turns NMEA on in the location manager; any other integer turns
                // it off.
                SymevoLocationManager.getInstance(PluginManager.getApplicationContext()).onNmeaConfigChanged(nmea == 1);
                log.i("isUpLoadNmea = " + nmea);
            }

            // Both buffer thresholds must be present together; either one alone is ignored.
            if (configJson.has(overPlusSizeLimit) && configJson.has(preValueSheetSize)) { // 都包含
                String overPlusSizeLimitSize = configJson.getString(overPlusSizeLimit);
                String preValueSheetSizeFlgb = configJson.getString(preValueSheetSize);
                int overPlusSizeLimitValue = 5 * 1024;
                int preValueSheetSizeValue = 60;
                // Valid overPlusSizeLimit values are 1 to 2,047,999 (limit 2*1000*1024); empty or
                // out of range gives 5,120. Example: 0 or 3,000,000 become 5,120, while 8,000
                // stays.
                int errorOverPlusSizeLimitSize = 2 * 1000 * 1024;
                int errorpreValueSheetSize = 10 * 1024;
                int defaultOverPlusSizeLimitSize = 5 * 1024;
                int defaultValueSheetSize = 60;
                if (!TextUtils.isEmpty(overPlusSizeLimitSize)) {
                    overPlusSizeLimitValue = Integer.parseInt(overPlusSizeLimitSize);
                    if (overPlusSizeLimitValue <= 0 || overPlusSizeLimitValue >= errorOverPlusSizeLimitSize) {
                        overPlusSizeLimitValue = defaultOverPlusSizeLimitSize;
                    }
                }

                if (!TextUtils.isEmpty(preValueSheetSizeFlgb)) {
                    preValueSheetSizeValue = Integer.parseInt(preValueSheetSizeFlgb);
                    // preValueSheetSize accepts 1 to 10,239; outside that range, or empty, it
                    // becomes 60.
                    if (preValueSheetSizeValue <= 0 || preValueSheetSizeValue >= errorpreValueSheetSize) {
                        preValueSheetSizeValue = defaultValueSheetSize;
                    }
                }
                LocalConfig.setOverPlusSizeLimitValue(PluginManager.getApplicationContext(), overPlusSizeLimitValue);
                LocalConfig.setPreValueSheetSizeValue(PluginManager.getApplicationContext(), preValueSheetSizeValue);

                Symevo symevo = Symevo.getInstance();
                // The checked pair is stored and also pushed to the running Symevo instance.
                symevo.setFlowBuffer(overPlusSizeLimitValue, preValueSheetSizeValue);
                log.i("overPlusSizeLimitValue = " + overPlusSizeLimitValue + " preValueSheetSizeValue = " + preValueSheetSizeValue);
            }

            if (configJson.has(picReqMaxTime)) {
                String picReqMaxTimeStr = configJson.getString(picReqMaxTime);
                // Empty falls back to 30; no range check is applied.
                int picReqMaxTimeValue = 30;
                if (!TextUtils.isEmpty(picReqMaxTimeStr)) {
                    picReqMaxTimeValue = Integer.parseInt(picReqMaxTimeStr);
                }
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), picReqMaxTime, "" + picReqMaxTimeValue);
            }

            if (configJson.has(relockMaxTime)) {
                String relockMaxTimeStr = configJson.getString(relockMaxTime);
                // Empty relockMaxTime stores 0, also without a range check.
                int relockMaxTimeValue = 0;
                if (!TextUtils.isEmpty(relockMaxTimeStr)) {
                    relockMaxTimeValue = Integer.parseInt(relockMaxTimeStr);
                }
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), relockMaxTime, "" + relockMaxTimeValue);
            }

            if (configJson.has(pkgDataCacheTime)) {
                String pkgDataCacheTimeStr = configJson.getString(pkgDataCacheTime);
                if (TextUtils.isEmpty(pkgDataCacheTimeStr)) {
                    pkgDataCacheTimeStr = "30";
                }
                int pkgDataCacheTimeValue = Integer.parseInt(pkgDataCacheTimeStr);
                int maxLimit = 20 * 60;
                int defaultVaule = 30;
                // The allowed range is 1 to 1,200; anything else, and an empty or absent value,
                // becomes 30. Example: 1,500 is stored as 30, while 600 stays 600.
                if (pkgDataCacheTimeValue > maxLimit || pkgDataCacheTimeValue < 1) {
                    pkgDataCacheTimeValue = defaultVaule;
                }
                pkgDataCacheTimeStr = String.valueOf(pkgDataCacheTimeValue);
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), pkgDataCacheTime, pkgDataCacheTimeStr);
            } else {
                // An absent key still writes the default, so a later reply without the key resets
                // an earlier value.
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), pkgDataCacheTime, "" + 30);
            }

            if (configJson.has(picFormat)) {
                String picFormatStr = configJson.getString(picFormat);
                if (TextUtils.isEmpty(picFormatStr)) {
                    picFormatStr = "0";
                }
                int format = Integer.parseInt(picFormatStr);
                // Formats outside 0 to 2 map to 0, which is also written when the key is absent.
                if (format < 0 || format > 2) {
                    format = 0;
                }
                picFormatStr = String.valueOf(format);
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), picFormat, picFormatStr);
            } else {
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), picFormat, "" + 0);
            }

            if (configJson.has(lowQualitySwitch)) {
                String lowQualitySwitchStr = configJson.getString(lowQualitySwitch);
                if (TextUtils.isEmpty(lowQualitySwitchStr)) {
                    lowQualitySwitchStr = "false";
                }
                // Stored as given after the empty check; the text is not checked against true or
                // false.
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), lowQualitySwitch, lowQualitySwitchStr);
            } else {
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), lowQualitySwitch, "false");
            }

            String logEncryptKeyTemp = "";
            if (configJson.has(logEncryptKey)) {
                logEncryptKeyTemp = configJson.getString(logEncryptKey);
            }
            // Set on every reply that gets this far, to an empty string when the key is absent.
            LogManager.getInstance(PluginManager.getApplicationContext()).setLogEncryptKey(logEncryptKeyTemp);

            if (configJson.has(useHeartTask)) {
                String useHeartTaskStr = configJson.getString(useHeartTask);
                if (TextUtils.isEmpty(useHeartTaskStr)) {
                    useHeartTaskStr = "true";
                }
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), useHeartTask, useHeartTaskStr);
            } else {
                // Empty or absent values store true.
                LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), useHeartTask, "true");
            }

            String autoRebuildDBStr = "false";
            if (configJson.has(autoRebuildDB)) {
                autoRebuildDBStr = configJson.optString(autoRebuildDB, autoRebuildDBStr);
            }
            // Absent key stores false, so this flag is also reset by any reply that omits it.
            LocalConfig.setNativeConfig(PluginManager.getApplicationContext(), SettingManager.autoRebuildDB, autoRebuildDBStr);
        } catch (JSONException e) {
            // Logged only; keys written before the failing one keep their new values.
            e.printStackTrace();
        } catch (NumberFormatException e){

        }
    }


    /**
     * 获取日志URL
     *
     * @return
     */
    public String getLogUrl() {
        return mAppUrls.LogUrl;
    }

    /**
     * 获取流量URL
     *
     * @return
     */
    public String getFlowUrl() {
        return mAppUrls.FlowUrl;
    }

    /**
     * 获取配置文件URL
     *
     * @return
     */
    public String getConfigUrl() {
        return mAppUrls.ConfigUrl;
    }

    /**
     * 获取采集文件URL
     *
     * @return
     */
    public String getHighTrkUrl() {
        return mAppUrls.HighTrkUrl;
    }

    /**
     * 获取上传图片URL
     *
     * @return
     */
    public String getUploadPhotoUrl() {
        return mAppUrls.UploadPhotoUrl;
    }

    /**
     * 获取重新上锁URL
     *
     * @return
     */
    public String getRelockUrl() {
        return mAppUrls.RelockUrl;
    }

    /**
     * 获取解锁URL
     *
     * @return
     */
    public String getTaskUnlockUrl() {
        return mAppUrls.TaskUnlockUrl;
    }

    /**
     * 获取手势、遮挡文件URL
     *
     * @return
     */
    public String getDevicePauseUrl() {
        // Returns the occlusion status URL.
        return mAppUrls.OcclusionStatusUrl;
    }

    /**
     * 获取车道文件URL
     *
     * @return
     */
    public String getTBTRouteUrl() {
        return mAppUrls.TBTRouteUrl;
    }

    /**
     * 获取识别检测图片URL
     *
     * @return
     */
    public String getDetectionPhotoUrl() {
        return mAppUrls.DetectionPhotoUrl;
    }

    /**
     * 获取app运行状态
     *
     * @return
     */
    public boolean getAppWorkingStatus() {
        // Inverse of the stop flag held in the stored or last accepted status.
        return !mAppStatus.isStopCollect;
    }

    public String getRegisterUrl() {
        return mAppUrls.RegisterUrl;
    }

    public String getUploadSdcardrUrl() {
        // Backed by the APP_STATUS_URL key of the urls section.
        return mAppUrls.UploadSdcardStatusUrl;
    }

    public String getUploadFindVideoUrl() {
        return mAppUrls.UploadFindVideoUrl;
    }

    /**
     * 从服务器获取流量限制
     *
     * @return
     */
    public float getTrafficLimit() {
        // Value from the last accepted config block, or the stored one when none has been accepted
        // since startup.
        return mAppStatus.fTrafficDataLimit;
    }


    public String getUploadAutoAuthStatusUrl() {
        return mAppUrls.UploadAutoAuthStatusUrl;
    }


    public String getEventUrl() {
        // Holds the built-in default after startup when the stored set lacks this URL.
        return mAppUrls.UploadEventsUrl;
    }

    public String getHeartBeatUrl() {
        // Holds the built-in default after startup when the stored set lacks this URL.
        return mAppUrls.HeartBeatUrl;
    }

}
