package com.autonavi.socolsdk;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.plugin.performance.BaseInfoManager;
import com.autonavi.socol.yuvshare.YuvTransportManager;
import com.autonavi.socolsdk.business.SymevoConfigure;
import com.autonavi.socolsdk.log.LogData;
import com.autonavi.socolsdk.log.LogManager;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.symevo.CpuABI;

/*******************************************************************************
 * Description : SymeVo Native 入口类
 * Function: 封装了SoCoL 的JNI方法或其他功能
 *******************************************************************************/
public class Symevo {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partially constructed instance.
     */
    private static volatile Symevo symevo;

    /**
     * 本地的日志打印
     */
    private static final Logger log = Logger.getLogger("Symevo");

    /**
     * JNI加载so库
     */
    static {
        // xnn is loaded before symevo. Only Exception is caught, and UnsatisfiedLinkError is an
        // Error, so a missing library still escapes this block.
        try {
            Log.i("Symevo", "开始加载socol库文件");
            System.loadLibrary("xnn");
            System.loadLibrary("symevo");
            Log.i("Symevo", "成功加载socol库文件");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Symevo", "加载socol.so时出现异常,可能是重复加载导致的。");
        }
    }

    /**
     * Native 使用的指针
     */
    @SuppressWarnings("unused")
    private long mPtr;

    /**
     * 调用Socol native 方法的入口
     */
    public static Symevo getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, keeps two racing threads from each creating an instance.
        if (symevo == null) {
            synchronized (Symevo.class) {
                if (symevo == null) {
                    symevo = new Symevo();
                }
            }
        }
        return symevo;
    }

    /**
     * 记录一条日志
     */
    public static void WriteLog(int level, String tag, String msg) {
        LogData logData = new LogData(level, tag, msg);
        LogManager.getInstance(SymevoPluginApplication.getInstance().getContext()).recordLog(logData);
    }

    /**
     * 设置本地存储的字段
     */
    public static void setNativeConfig(String key, String value) {
        // A null or empty key or value is ignored and nothing is stored.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        Log.i("Symevo", "key = " + key + "," + "value = " + value);
        LocalConfig.setNativeConfig(SymevoPluginApplication.getInstance().getContext(), key, value);
    }

    /**
     * 获取本地存储的字段
     */
    public static String getNativeConfig(String key) {

        return LocalConfig.getNativeConfig(SymevoPluginApplication.getInstance().getContext(), key);
    }

    /**
     * Java的一些操作
     */
    public static void performJava(String key, String value) {
        // The first four keys form one if/else chain and the later ones are separate ifs. The keys
        // are distinct, so at most one branch runs per call.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (key.equals("Reboot")) {
            PluginManager.reboot(null);
        } else if (key.equals("CleanPath")) {
            Log.i("Test", "即将删除目录:" + value);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // Deletion only happens when value exactly equals the Documents root path, including the
            // trailing slash. For package "a.b" that is
            // "<external storage>/Android/data/a.b/files/Documents/". A subdirectory, or a path missing the
            // trailing slash, is ignored.
            String rootPath = LogManager.getLogRecordFileDir(PluginManager.getApplicationContext()) + "/";
            if (!rootPath.equals(value)) {
                return;
            }
            LogManager.getInstance(PluginManager.getApplicationContext()).deleteLogDir(value);
        } else if (key.equals("CleanFile")) {
            Log.i("Test", "即将删除文件:" + value);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // Only a file directly in the Documents root is deleted; any other path is ignored.
            String rootPath = LogManager.getLogRecordFileDir(PluginManager.getApplicationContext()) + "/";
            if (!rootPath.equals(new java.io.File(value).getParent() + "/")) {
                return;
            }
            LogManager.getInstance(PluginManager.getApplicationContext()).deleteLogFile(value);
        } else if (key.equals("uploadLog")) {
            //上传日志
            SymevoConfigure.uploadLog(value);
        }

        if (key.equals("updateSymevo")) {
            //更新Socol
            SymevoConfigure.updateSymevo(value);
        }

        if (key.equals("YuvStatus")) {
            // Only the exact lowercase strings "true" and "false" have an effect. Any other value
            // leaves the YUV frame state unchanged.
            if (!TextUtils.isEmpty(value) && value.equals("true")) {
                YuvTransportManager.startYuvFrame();
            }
            if (!TextUtils.isEmpty(value) && value.equals("false")) {
                YuvTransportManager.stopYuvFrame();
            }
        }

        if (key.equals("deviceBaseInfo")) {
            //请求设备基本信息
            BaseInfoManager deviceInfo = new BaseInfoManager();
            deviceInfo.startBaseInfoListen();
            return;
        }

        if (key.equals("performanceInfo")) {
            //设置性能参数
            if (TextUtils.isEmpty(value)) {
                return;
            }
            LocalConfig.setPerformanceParam(SymevoPluginApplication.getInstance().getContext(), value);
        }
    }

    public static String getCpuAbi() {
        CpuABI cpuABI = new CpuABI();
        return cpuABI.getCpuABI();
    }

    /**
     * 将当前线程优先级设为最低，参数未使用
     */
    public static int setThreadPriority(int new_priority) {
        // The priority is read only for logging. The change applies to the calling thread only.
        int old_priority = Process.getThreadPriority(Process.myTid());
        Log.e("yuvtojpeg", "old ThreadPriority=" + old_priority);
        // THREAD_PRIORITY_LOWEST is 19, the lowest scheduling priority for a normal thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        Log.e("yuvtojpeg", "new ThreadPriority=" + Process.getThreadPriority(Process.myTid()));
        // Always returns 0, so callers cannot learn the previous priority from the return value.
        return 0;
    }

    /**
     * 初始化管理类
     *
     * @param platformType   平台标识
     * @param version        版本标志
     * @param dataPath       可写入的磁盘的路径
     * @param pictureDir     相机的原始图片
     * @param modelPath      相机倾斜模型路径
     * @param tiltModelPath  倾斜角修正模型路径
     * @param uuidPath       用于AR表示的用户ID
     * @param arStatePath    AR的开关状态
     * @param appDir         插件包应用的路径
     * @param cacheDir       插件可写的外部存储的cacheDir
     * @param logDir         log文件夹路径
     * @param deviceInfoJson 注册时的参数，为json字符串
     * @param version_name   版本名称
     */
    public native void init(int platformType, int version, String dataPath,
                            String pictureDir, String modelPath, String tiltModelPath,
                            String uuidPath, String arStatePath,
                            String appDir, String cacheDir,
                            String logDir, String deviceInfoJson, String version_name);

    /**
     * 推送视频帧
     */
    public native void deliverYuvFrame(int fd, int offset, int length, int rotate, int width,
                                       int height, int flag, long timeStamp);

    /**
     * 推送视频帧
     */
    public native void deliverYuvFrameBytes(byte[] frame, int length, int rotate, int width, int height, int flag,
                                            long timeStamp);

    /**
     * 判断是否需要缓存该帧
     */
    public native boolean needCacheFrame(long timeStamp);

    /**
     * 设置联网状态
     */
    public native void setNetStatus(int status);

    /**
     * 设置是否支持yuv接口
     */
    public native void supportYuvInterface(boolean support);

    /**
     * 释放native资源
     */
    public native void destroy();

    /**
     * 开始工作
     */
    public native void startWork(boolean productMode);

    /**
     * 获取本机SOCOL状态
     */
    public native String getServiceState();

    /**
     * http post请求
     */
    public native String postHttpRequest(String url, String header, String params, String body);

    /**
     * 文件上传
     */
    public native String postFileRequest(String url, String header, String params, String filePath);

    /**
     * http get请求
     */
    public native String getHttpRequest(String url, String header, String params);

    /**
     * 下载文件
     */
    public native boolean downloadFile(String url, String path);

    /**
     * 测试拦截照片
     */
    public native void testInterceptPhoto(String photoData, int type);

    /**
     * 获取本机SOCOL耗时
     */
    public native String getTimeConsume();

    /**
     * 通知native SD卡已挂载
     */
    public native void notifySdCardMounted();

    /**
     * 获取总流量
     */
    public native long getTrafficTotal();

    /**
     * 通知native刷新时间
     */
    public native void notifyTimeTick();

    /**
     * 上传日志标志
     */
    public native void setUploadFlag(boolean isUploadLog);

    /**
     * 启动AR性能规避
     */
    public native void startARPerformAvoid();

    /**
     * 将位置信息传递给Native
     * @param longitude    经度
     * @param latitude     纬度
     * @param systemTime   系统时间
     * @param fixTime      位置信息的时间
     * @param satellites   卫星数
     * @param speed        速度
     * @param bearing      方位角
     * @param altitude     海拔高度
     * @param hdop         水平精度因子
     * @param hdopAccuracy 水平精度(单位：米)
     * @param nmeaLon      NMEA经度
     * @param nmeaLat      NMEA纬度
     * @param nmeaTime     NMEA卫星时间(单位：秒)
     * @param nmeaHdop     NMEA水平精确度因子
     * @param nmeaSatelliteNO NMEA用于定位的卫星数
     * @param nmeaGpsStatus   NMEA定位质量(GGA)
     * @param nmeaLocationStatus NMEA定位状态 0：无效 1：有效
     * @param nmeaLocationMode   NMEA定位模式
     * @param nmeaPdop     NMEA位置精确度因子
     * @param satelliteInfo 各卫星的prn,仰角,方位角,信噪比，以逗号连接
     */
    public native void updateGps(double longitude, double latitude, long systemTime, long fixTime,
                                 int satellites, float speed, float bearing, float altitude,
                                 int hdop, float hdopAccuracy, double nmeaLon, double nmeaLat,
                                 long nmeaTime, float nmeaHdop, int nmeaSatelliteNO, int nmeaGpsStatus,
                                 int nmeaLocationStatus, int nmeaLocationMode, float nmeaPdop, String satelliteInfo);

    /**
     * 设置流量大小
     */
    public native void setFlowSize(boolean enable, int availableSize, int progress);

    /**
     * 设置流量缓冲
     */
    public native void setFlowBuffer(int progress, int flags);

}
