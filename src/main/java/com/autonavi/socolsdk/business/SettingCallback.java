/*
 * Handles service events for a plugin. Status and upload events go out to every client in the
 * binder's callback list, and startup runs once registration succeeds. After registerSuccess,
 * consumed traffic is reported; a successful response runs initSymevo, and error responses are
 * retried through a main-looper Handler. initSymevo prints a device summary, configures and starts
 * the native Symevo engine, then builds a YuvReceiveManager whose IARDataTransmission adapter
 * forwards each call to the binder's data interface. Frame events come back through
 * dataTransmission, which needs the receiver that initSymevo creates.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socol.IDataInterface;
import com.autonavi.socol.IDataTransmissionCallback;
import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.yuvshare.IARDataTransmission;
import com.autonavi.socol.yuvshare.YuvReceiveManager;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.Interface.IServiceCallback;
import com.autonavi.socolsdk.PluginChannelInfo;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.traffic.UploadTrafficInfoCallback;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.NetUtils;
import com.autonavi.socolsdk.utils.StorageHelper;
import com.autonavi.socolsdk.utils.SystemUtils;
import com.autonavi.socolsdk.utils.ToolUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SettingCallback implements IServiceCallback {

    private final String TAG = "SettingCallback";
    private static final Logger log = Logger.getLogger("SettingCallback");

    /**
     * Created in initSymevo and null before that, which is why dataTransmission checks it.
     */
    private YuvReceiveManager mYuvReceiveManager;
    /**
     * Constant false, so the adapter's isActiveMode returns false and dataInterface.init is always
     * given false.
     */
    private static final boolean mIsActiveMode = false;

    /**
     * Counts error responses over all upload attempts; nothing in this class resets it, so a later
     * SUCCESS does not restore the retry budget.
     */
    private int uploadTrafficInfoCount = 0;
    /**
     * The counter starts at 0, so errors 1 through 10 each schedule a retry and the 11th stops; at
     * most 10 delayed retries come from this path.
     */
    private int UPLOAD_TRAFFIC_INFO_MAX_COUNT = 10;
    /**
     * 30000 ms, which is 30 seconds between an error response and the next upload attempt.
     */
    private long UPLOAD_TRAFFIC_INFO_DELAY_TIME = 30000;
    private final int UPLOAD_TRAFFIC_INFO_MSG = 1000;

    /**
     * Bound to the main looper, so a delayed retry runs on the main thread whatever thread
     * delivered the failed response.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the retry message is acted on; any other what value is ignored.
            switch (msg.what) {
                case UPLOAD_TRAFFIC_INFO_MSG:
                    uploadTrafficInfoAndGetAvailableSize();
                    break;
            }
        }
    };

    @Override
    public void notifyTrafficStatus(boolean isTrafficEnough) {
        // Traffic sufficiency reaches clients as the running flag: true means there is enough
        // traffic and clients are told the service is running.
        notifyRunningStatus(isTrafficEnough);
    }

    @Override
    public void notifyVideoStatus(boolean isVideoGood) {
        notifyVideoFlag(isVideoGood);
    }

    @Override
    public void registerSuccess() {
        log.i("注册成功!");
        Context context = SymevoPluginApplication.getInstance().getContext();
        // The IMEI check only decides whether to wait first; the upload happens on both branches.
        boolean canGetRealIEMI = ToolUtils.isCanGetRealIEMI(context);
        if (canGetRealIEMI) {
            uploadTrafficInfoAndGetAvailableSize();
        } else {
            int secondNum = 30;
            log.i("无法获取真实的imei,休眠" + secondNum
                    + "秒后开始获取可用流量," + "当前线程:"
                    + Thread.currentThread().getName());
            try {
                // Blocks the calling thread for 30 × 1000 = 30000 ms before the upload, rather
                // than deferring it through the handler.
                Thread.sleep(secondNum * 1000);
            } catch (InterruptedException e) {
                // An interrupt cuts the wait short, but the upload below still runs.
                e.printStackTrace();
            }
            uploadTrafficInfoAndGetAvailableSize();
        }
    }

    @Override
    public void onPictureUpload() {
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager
                .getInstance().getSymevoBinder().getCallbackList();
        // beginBroadcast and finishBroadcast must be paired, and getBroadcastItem indices 0 to n-1
        // are valid only between them.
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onPictureUpload();
                log.i("notify client onPictureUpload()");
            } catch (Exception e) {
                e.printStackTrace();
                log.i("onPictureUpload", e);
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public void onPictureUploadFinish(int iResult) {
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager
                .getInstance().getSymevoBinder().getCallbackList();
        // Same paired broadcast; iResult is passed to each client unchanged.
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onPictureUploadFinish(iResult);
                log.i("notify client onPictureUploadFinish:" + iResult);
            } catch (Exception e) {
                e.printStackTrace();
                log.i("onPictureUploadFinish", e);
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public void onCloseSymevoService() {
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager
                .getInstance().getSymevoBinder().getCallbackList();
        // Same paired broadcast, telling each client the service is closing.
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onCloseSymevoService();
                log.i("notify client onCloseSymevoService");
            } catch (Exception e) {
                e.printStackTrace();
                log.i("onCloseSymevoService", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Reports consumed traffic and gets the available amount. Only a SUCCESS response goes on to
     * initSymevo; the three error results retry after a delay.
     */
    public void uploadTrafficInfoAndGetAvailableSize() {
        log.i("即将上报流量消耗信息,并获取可用流量");
        Context context = SymevoPluginApplication.getInstance().getContext();
        String iccid = ToolUtils.getIccid(context);
        String token = ToolUtils.getTokenFromSharedPreference();
        String normalizeParas = ToolUtils.getNormalizeParas(context);
        // Builds "iccid=<iccid>&token=<token>&" followed by the normalized parameters; the values
        // are not encoded here, and a null value is concatenated as the text "null".
        String params = "iccid=" + iccid + "&" + "token=" + token + "&" + normalizeParas;

        TrafficController.uploadTrafficInfo(context,
                SymevoConfigure.getUploadTrafficUrl(), params,
                new UploadTrafficInfoCallback() {
                    @Override
                    public void onResponse(UploadTrafficResult uploadTrafficResult,
                                           long availableTraffic) {
                        switch (uploadTrafficResult) {
                            case SUCCESS:
                                // The consumed-but-not-uploaded size is only logged here.
                                long unUploadTraffic = TrafficController.getConsumedTrafficSize(context);
                                // Shifting right by 20 divides by 1048576 and truncates, so
                                // 5767168 bytes is logged as 5MB.
                                log.i("获取流量成功, 服务端返回的可用流量为:" + availableTraffic + "字节(" + (availableTraffic >> 20) + "MB)" + ", 已消耗尚未上传的流量为:" + unUploadTraffic + "字节");

                                // Reached only on SUCCESS; the size of availableTraffic does not
                                // gate initialization here.
                                initSymevo();
                                break;
                            case RESPONSE_EMPTY_ERROR:
                            case JSON_PARSE_ERROR:
                            case SERVER_ERROR:
                                uploadTrafficInfoCount++;
                                if (uploadTrafficInfoCount > UPLOAD_TRAFFIC_INFO_MAX_COUNT) {
                                    // Once the limit is passed no further retry is scheduled here,
                                    // and initSymevo is not reached through this path.
                                    return;
                                }
                                // Posts the retry; handleMessage then calls this method again,
                                // which reads iccid, token and parameters afresh.
                                handler.sendEmptyMessageDelayed(UPLOAD_TRAFFIC_INFO_MSG, UPLOAD_TRAFFIC_INFO_DELAY_TIME);
                                break;
                            // Any other result is logged and neither retries nor initializes.
                            default:
                                log.i("未处理的返回类型");
                                break;
                        }
                    }
                });

    }

    /**
     * Order as shown: native init and startWork finish before the YUV receiver starts and GPS is
     * registered. SymevoPhoneInfo.isRegistered becomes true only after all of them, and the popup
     * check runs last.
     */
    private void initSymevo() {
        TrafficManager.getInstance().handleTraffic();

        // 打印信息
        printApplicationInfo();

        // 模型初始化
        initNative();

        Context context = SymevoPluginApplication.getInstance().getContext();
        // Each method fetches the binder's data interface on every call instead of caching it. If
        // the interface is missing at that moment, the void methods do nothing,
        // getParcelFileDescriptor returns null and getParcelFileLength returns 0.
        IARDataTransmission mIARDataTransmission = new IARDataTransmission() {
            @Override
            public void init(int width, int height) throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.init(width, height, isActiveMode());
                }
            }
            @Override
            public void unInit() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.unInit();
                }
            }
            @Override
            public void start() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.start();
                }
            }
            @Override
            public void stop() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.stop();
                }
            }
            @Override
            public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    return dataInterface.getParcelFileDescriptor();
                }
                return null;
            }
            @Override
            public int getParcelFileLength() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    return dataInterface.getParcelFileLength();
                }
                return 0;
            }
            @Override
            public void setFrameRate(int frame) throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.setFrameRate(frame);
                }
            }
            @Override
            public void setDataTransmissionCallback()
                    throws RemoteException {
                // The Stub is handed across the binder, and its callback routes each frame's
                // offset, length, rotation and size into this object's dataTransmission, which
                // passes them to mYuvReceiveManager.
                IDataTransmissionCallback dataTransmissionCallback = new IDataTransmissionCallback.Stub() {
                    @Override
                    public void callback(int offset, int length, int rotate, int width, int height)
                            throws RemoteException {
                        dataTransmission(offset, length, rotate, width, height);
                    }
                };
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.setDataTransmissionCallback(dataTransmissionCallback);
                }
            }
            @Override
            public void readData() throws RemoteException {
                IDataInterface dataInterface = PluginManager.getInstance().getSymevoBinder().getDataInterface();
                if (dataInterface != null) {
                    dataInterface.readData();
                }
            }
            @Override
            public boolean isActiveMode() {
                return mIsActiveMode;
            }
        };

        // The receiver is given YuvCallback and the adapter above, so it reaches the remote data
        // interface only through that adapter.
        mYuvReceiveManager = new YuvReceiveManager(context, log, new YuvCallback(), mIARDataTransmission);
        // 数据交互初始化
        mYuvReceiveManager.start(PluginChannelInfo.getYuvReceiveType());

        // gps数据接收
        SymevoLocationManager.getInstance(context).registerGPS();

        SymevoPhoneInfo.isRegistered = true;

        //检查是否需要弹出提示
        SymevoPopupManager.getInstance().symevoWorkStartCheckPopupState();
    }

    /**
     * The outer catch means a failure while gathering device data only ends the printout and does
     * not stop initSymevo.
     */
    private void printApplicationInfo() {
        try {
            Context hostContext = SymevoPluginApplication.getInstance().getApplicationContext();
            TelephonyManager manager = (TelephonyManager) hostContext.getSystemService(Context.TELEPHONY_SERVICE);
            String curCpuFreq = SystemUtils.getCurCpuFreq();
            String maxCpuFreq = SystemUtils.getMaxCpuFreq();
            String minCpuFreq = SystemUtils.getMinCpuFreq();
            String outCardPath = StorageHelper.getOutCardPath(hostContext);
            // -1 stays in the log when no external card path is found.
            double sdFreeSize = -1;
            double sdAllSize = -1;
            if (!TextUtils.isEmpty(outCardPath)) {
                sdFreeSize = StorageHelper.getSDFreeSize(outCardPath);
                sdAllSize = StorageHelper.getSDAllSize(outCardPath);
            }
            // -1 and null remain if the host package lookup throws; the inner catch lets the rest
            // of the printout go on.
            int pluginCode = -1;
            String pluginName = null;
            try {
                PackageInfo packageInfo = hostContext.getPackageManager().getPackageInfo(hostContext.getPackageName(), 0);
                pluginCode = packageInfo.versionCode;
                pluginName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.i("/===================================================\\");
            log.i("||运行环境:正式, 当前进程:" + android.os.Process.myPid());
            log.i("||设备类型:" + android.os.Build.MODEL + ", 安卓版本:" + Build.VERSION.SDK_INT);
            log.i("||手机号码:" + manager.getLine1Number() + ", SimSerialNumber:" + manager.getSimSerialNumber());
            log.i("||网络类型:" + manager.getNetworkOperatorName());
            log.i("||CPU名称:" + SystemUtils.getCpuName() + ", CPU数量:" + SystemUtils.getNumCores());
            log.i("||CPU当前频率:" + curCpuFreq + ", 最大频率:" + maxCpuFreq + ", 最小频率:" + minCpuFreq);
            log.i("||插件版本号:" + PluginManager.getPluginVersion() + ", Host版本号:" + Constants.SYMEVO_HOST_VERSION);
            log.i("||渠道号:" + SymevoPhoneInfo.getChannelId() + ", IMEI:" + SymevoPhoneInfo.getImei());
            log.i("||UUID:" + SymevoPhoneInfo.getUuid());
            log.i("||外置SD卡可用容量:" + sdFreeSize + ", 总容量:" + sdAllSize);
            log.i("||开机时长:" + SystemClock.elapsedRealtime());
            log.i("||Autolite版本号:" + pluginCode + ", 版本名称:" + pluginName);
            log.i("\\===================================================/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clients get isRunning through setSymevoRunning, using the same paired-broadcast pattern as
     * the public notify methods.
     */
    private void notifyRunningStatus(boolean isRunning) {
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager
                .getInstance().getSymevoBinder().getCallbackList();
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).setSymevoRunning(isRunning);
                log.i("通知Autolite Socol是否正在运行:" + isRunning);
            } catch (Exception e) {
                e.printStackTrace();
                log.i("notifyRunningStatus", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Clients get isVideoGood through setVideoFlag, in the same way.
     */
    private void notifyVideoFlag(boolean isVideoGood) {
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager
                .getInstance().getSymevoBinder().getCallbackList();
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).setVideoFlag(isVideoGood);
                log.i("notify client isVideoGood:" + isVideoGood);
            } catch (Exception e) {
                e.printStackTrace();
                log.i("notifyVideoFlag", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Builds a model-version JSON from the parsed model list and hands it to the native engine. It
     * then calls init with the device identifiers, optionally starts AR avoidance, calls startWork
     * and sets the current network type, in that order.
     */
    private void initNative() {
        log.i("即将 initNative()");

        Context context = SymevoPluginApplication.getInstance().getContext();
        File filesDir = context.getFilesDir();

        StringBuilder modelVersionBuilder = new StringBuilder();
        boolean isParseDataSuccess = ModelDataConfig.parseModelDataJson(context);
        if (isParseDataSuccess) {
            boolean isFirst = true;
            // The loop runs over a copy, so changes to the shared mModelDataList during the loop
            // cannot break the iteration.
            for (ModelDataConfig.ModelData modelData : new java.util.ArrayList<>(ModelDataConfig.mModelDataList)) {
                // The file check runs for every model, including those later left out of the JSON
                // because their stored version is -1.
                TsrModelManager.checkTsrModelFiles(context, modelData);
                int modelVersion = LocalConfig.getRecognitionModelVersion(context, modelData.mSPKey);
                // For keys a=3, b=-1 and c=5 the builder becomes {"a":3,"c":5}; b is skipped and
                // the comma goes only between written entries.
                if (modelVersion != -1) {
                    if (isFirst) {
                        modelVersionBuilder.append("{");
                        isFirst = false;
                    } else {
                        modelVersionBuilder.append(",");
                    }
                    modelVersionBuilder.append("\"").append(modelData.mSPKey).append("\"").append(":").append(modelVersion);
                }
            }
            // The closing brace is added only when at least one entry was written, so with no
            // valid versions the result is an empty string, not "{}".
            if (modelVersionBuilder.length() > 0) {
                modelVersionBuilder.append("}");
            }
        }
        String imei = SymevoPhoneInfo.getImei();
        String modelVersionJson = modelVersionBuilder.toString();


        Symevo symevo = Symevo.getInstance();
        // If parsing failed or no version was found, the builder is empty and ModelVersion is not
        // set at all.
        if (modelVersionBuilder.length() > 0) {
            symevo.setNativeConfig("ModelVersion", modelVersionJson);
        }
        log.i("即将 init()");
        int version = PluginManager.getPluginVersion();
        String iccid = ToolUtils.getIccid(context);
        String deviceType = ToolUtils.getDeviceType();
        String packageName = context.getPackageName();
        String sdStorageDirectory = StorageHelper
                .getSdStorageDirectory();
        String uuid = SymevoPhoneInfo.getUuid();
        String token = SymevoPhoneInfo.getToken();
        String channelId = SymevoPhoneInfo.getChannelId();
        String businessId = "";

        // The copies are replaced with "" below when null, so init gets no null strings;
        // businessId and the last argument are always empty.
        String s_imei = imei;
        String s_iccid = iccid;
        String s_deviceType = deviceType;
        String s_packageName = packageName;
        String s_sdStorageDirectory = sdStorageDirectory;
        // A null files directory becomes "" here, because it is not covered by the null checks
        // below.
        String s_filesDir = filesDir == null ? "" : filesDir.getAbsolutePath();
        String s_businessId = businessId;
        String s_token = token;
        String s_uuid = uuid;
        String s_channelId = channelId;

        if (imei == null) {
            s_imei = "";
        }
        if (iccid == null) {
            s_iccid = "";
        }
        if (deviceType == null) {
            s_deviceType = "";
        }
        if (packageName == null) {
            s_packageName = "";
        }
        if (sdStorageDirectory == null) {
            s_sdStorageDirectory = "";
        }
        if (token == null) {
            s_token = "";
        }
        if (uuid == null) {
            s_uuid = "";
        }
        if (channelId == null) {
            s_channelId = "";
        }

        // The first argument is the same host version printed in the startup log.
        symevo.init(Constants.SYMEVO_HOST_VERSION, version, s_imei, s_iccid, s_deviceType,
                s_packageName, s_sdStorageDirectory, s_filesDir, s_businessId, s_token,
                s_uuid, s_channelId, "");

        // AR avoidance starts before startWork, and only when ToolUtils.needPerformAvoid returns
        // true.
        if (ToolUtils.needPerformAvoid()){
            symevo.startARPerformAvoid();
        }
        symevo.startWork(true);
        // The network type is read once, after startWork, and passed to the engine.
        int apnType = NetUtils.getAPNType(context);
        symevo.setNetStatus(apnType);
    }

    /**
     * Extracts only when the asset root lists model.dat; otherwise it only logs a warning.
     */
    private void unZipModel() {
        boolean hasModel = isAssetHasModelData();
        if (hasModel) {
            Log.i(TAG, "宿主含有模型文件");
            unZipAssetModel();
        } else {
            Log.w(TAG, "宿主不含有模型文件,如果插件apk中包含模型文件则正常");
        }
    }

    private void unZipAssetModel() {
        InputStream modelDataIs = null;
        ZipInputStream zis = null;
        try {
            Context context = SymevoPluginApplication.getInstance().getContext();
            File filesDir = context.getFilesDir();

            AssetManager assetManager = context.getResources().getAssets();

            // model.dat is read as a zip archive.
            modelDataIs = assetManager.open("model.dat");
            zis = new ZipInputStream(new BufferedInputStream(modelDataIs));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    // A 4096-byte buffer, also used as the BufferedOutputStream size.
                    byte[] buffer = new byte[4096];
                    String entryName = entry.getName();
                    // Each entry's name becomes a file directly under filesDir, replacing any file
                    // of that name.
                    File entryFile = new File(filesDir, entryName);
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so the outer loop goes on to the next entry.
                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other.
            if (modelDataIs != null) {
                try {
                    modelDataIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isAssetHasModelData() {
        boolean result = false;
        Context context = SymevoPluginApplication.getInstance().getContext();
        AssetManager assetManager = context.getResources().getAssets();
        try {
            // Lists only the asset root, so a model.dat in a subfolder is not found; an
            // IOException counts as the file being absent.
            String[] fileNames = assetManager.list("");
            if (fileNames != null && fileNames.length > 0) {
                for (String name : fileNames) {
                    if ("model.dat".equals(name)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onUnbindSymevoService() {
        // Asks every client to unbind through onRequestUnbindSymevo, with the same paired
        // broadcast and per-client catch.
        RemoteCallbackList<ISocolAidlCallback> callbacks = PluginManager.getInstance().getSymevoBinder().getCallbackList();
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onRequestUnbindSymevo();
                log.i("notify client onRequestUnbindSymevo");
            } catch (Exception e) {
                e.printStackTrace();
                log.i("onUnbindSymevoService", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Events are dropped until initSymevo has created the receiver.
     */
    public void dataTransmission(int offset, int length, int rotate, int width, int height) {
        if (mYuvReceiveManager == null) {
            log.i("mSettingCallback == ");
            return;
        }
        // The frame descriptor is passed on unchanged; the receiver reads the frame data itself.
        mYuvReceiveManager
                .dataTransmission(offset, length, rotate, width, height);
    }
}
