/*
 * Samples this process's CPU share, device CPU load, memory, temperature and native service state
 * at a fixed period for a bounded duration. The samples are then written to external storage,
 * zipped and uploaded together with a performance id. A JSON heartbeat parameter in LocalConfig
 * configures the run. getHeartBeatResponseServiceType must parse it first, because
 * startPerformanceListen's background pass reads the id, duration and period it stores. The
 * singleton's fields are shared between the caller's thread and the sampling thread. isRunning
 * blocks both a second start and a reparse while a pass runs, and the pass clears the stored
 * parameter when it finishes, so later ticks find it empty until a new one is stored.
 */
package com.autonavi.plugin.performance;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.plugin.performance.models.PerformanceExtModel;
import com.autonavi.plugin.performance.models.PerformanceModel;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.SymevoConfigure;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.StorageHelper;
import com.autonavi.socolsdk.utils.ToolUtils;
import com.autonavi.socolsdk.utils.ZipUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PerformanceManager {
    private static final Logger log = Logger.getLogger(PerformanceManager.class.getSimpleName());
    private static final String TAG = PerformanceManager.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile PerformanceManager instance;

    private Context mContext;
    private int mPid;
    private DateFormat mDateFormat;
    /**
     * Samples are staged in this directory under the external storage root. The zip itself goes to
     * the app storage directory returned by StorageHelper.
     */
    private String path = Environment.getExternalStorageDirectory() + "/symevo/";
    private String fileName = "record_performance";

    /**
     * id, mDuration, mPeriod and mServiceState are filled by translateHeartBeatResponse and read
     * by the sampling thread. Duration and period are in milliseconds, since the period is passed
     * to Thread.sleep and duration is compared against summed periods.
     */
    private long id;
    private long mDuration;
    private long mPeriod;
    private long mServiceState;

    /**
     * Set by startPerformanceListen before the sampling thread starts, and cleared by that thread
     * as the last step of a pass.
     */
    private boolean isRunning;
    private Runnable mRunnable;
    /**
     * Sum of the periods consumed so far in the current pass; it is reset on every start.
     */
    private long mCurrentDuration = 0;

    public static PerformanceManager getInstance() {
        if (instance == null) {
            synchronized(PerformanceManager.class) {
                if (instance == null) {
                    instance = new PerformanceManager();
                }
            }
        }

        return instance;
    }

    /**
     * Resets the sample counter and the last accepted CPU values, marks the pass as running and
     * starts the cached runnable on a new thread. A call made while a pass is running does
     * nothing.
     */
    public void startPerformanceListen() {
        if (isRunning) {
            return;
        }

        mPid = android.os.Process.myPid();
        mContext = SymevoPluginApplication.getInstance().getContext();
        mDateFormat = new SimpleDateFormat("HH:mm:ss");
        mCurrentDuration = 0;
        mLastTimeCPU = 0;
        mLastTimeTotal = 0;
        isRunning = true;
        new Thread(getRunnable()).start();
    }

    /**
     * Returns the parsed service-state index. It returns SERVICE_STATE_INVALID when a pass is
     * running, no parameter is stored or parsing fails.
     */
    public int getHeartBeatResponseServiceType() {
        if (translateHeartBeatResponse()) {
            return (int) mServiceState;
        }
        return SERVICE_STATE_INVALID;
    }

    /**
     * Splits the native comma-separated state string into a nine-slot array, and an empty string
     * yields all zeros. For example, "1,0,-1" gives states[0]=1, states[1]=0, states[2]=-1 and
     * leaves the other slots at 0.
     */
    public int[] getNativeServiceState() {
        int[] states = new int[9];
        final String serviceState = Symevo.getInstance().getServiceState();
        if (!serviceState.isEmpty()) {
            String[] rets = serviceState.split(",");
            for (int i =0; i < rets.length; i++) {
                states[i] = Integer.parseInt(rets[i]);
            }
        }
        return states;
    }

    private long mLastTimeCPU = 0;
    private long mLastTimeTotal = 0;

    /**
     * The runnable is built once and reused for every pass, so it reads the current field values
     * each time it runs.
     */
    private Runnable getRunnable() {
        if (mRunnable != null) {
            return mRunnable;
        }

        mRunnable = new Runnable() {
            @Override
            public void run() {
                PerformanceExtModel performanceExtModel = new PerformanceExtModel();
                // Each iteration adds one period and then takes one sample that itself sleeps one
                // period. Duration 180000 with period 3000 therefore gives 60 samples over about
                // three minutes. A sample whose CPU totals cannot be read is still added, as N/A.
                while (mCurrentDuration < mDuration) {
                    mCurrentDuration += mPeriod;
                    String performanceJson = performanceRecord();
                    performanceExtModel.addPerformance(performanceJson);
                }
                // Storage sizes and native time consumption are read once, after sampling ends.
                performanceExtModel.setSdcardAvalibleSize((long) PerformanceUtils.getSdcardAvalibleSize(mContext));
                performanceExtModel.setSdcardAllSize((long) PerformanceUtils.getSdcardAllSize(mContext));
                performanceExtModel.setTimeConsume(Symevo.getInstance().getTimeConsume());

                // The upload rejects a null or missing zip. The model and the stored parameter are
                // cleared either way, and isRunning is released only afterwards.
                File file = writeAndZip(performanceExtModel.toString());
                startUpPerformance(mContext, file);

                performanceExtModel.clear();
                LocalConfig.setPerformanceParam(mContext, "");

                isRunning = false;
            }
        };

        return mRunnable;
    }

    /**
     * Reads total and per-process CPU time, sleeps one period, reads both again and turns the
     * deltas into percentages.
     */
    private String performanceRecord() {
        PerformanceUtils.TotalCPUTime previousCpu = PerformanceUtils.getTotalCpuTime();
        long previousAppCpuTime = PerformanceUtils.getPidCpuTime(mPid);

        try {
            Thread.sleep(mPeriod);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PerformanceUtils.TotalCPUTime currentCpu = PerformanceUtils.getTotalCpuTime();
        long currentAppCpuTime = PerformanceUtils.getPidCpuTime(mPid);

        if (previousCpu == null || currentCpu == null) {
            return "N/A";
        }

        long cpuPercent;
        long currentCPU;
        long preCPU;

        double appCpu = currentAppCpuTime - previousAppCpuTime;
        double totalCpu = currentCpu.total - previousCpu.total;
        // The app's share of all CPU time in the interval. For example, an app delta of 30 over a
        // total delta of 600 gives 5.
        cpuPercent =(long) (appCpu * 1.0/totalCpu * 100);

        // Busy time is total minus idle, and its delta over the same total gives device-wide load.
        // For example, 240 busy out of 600 gives 40.
        preCPU = previousCpu.total - previousCpu.idle;
        currentCPU = currentCpu.total - currentCpu.idle;

        currentCPU = (long) ((currentCPU - preCPU) * 1.0/totalCpu * 100);

        String temperature = PerformanceUtils.getCpuTemperature();
        long appMemory = PerformanceUtils.getMemoryPssByPid(mContext, mPid);
        long freeMemory = PerformanceUtils.getFreeMemorySize(mContext);
        String serviceState = Symevo.getInstance().getServiceState();

        PerformanceModel performanceModel = new PerformanceModel();
        performanceModel.setTime(System.currentTimeMillis());
        performanceModel.setServiceState(serviceState);

        // A reading outside 0 to 100, or a device load of zero, is replaced by the last accepted
        // pair, which starts at 0 for each pass. This covers a zero total delta, where the
        // division gives NaN and the cast yields 0.
        if (cpuPercent > 100 || cpuPercent < 0 || currentCPU > 100 || currentCPU <= 0) {
            performanceModel.setCpu(mLastTimeCPU);
            performanceModel.setTotalCPU(mLastTimeTotal);
        } else {
            performanceModel.setCpu(cpuPercent);
            performanceModel.setTotalCPU(currentCPU);
            mLastTimeCPU = cpuPercent;
            mLastTimeTotal = currentCPU;
        }

        performanceModel.setPss(appMemory);
        // The free memory figure is stored in the model's totalPss field.
        performanceModel.setTotalPss(freeMemory);
        performanceModel.setTemperature(temperature);

        return performanceModel.toString();
    }

    /**
     * Returns false only when the file is missing, the traffic budget is short or an exception is
     * thrown. Any reply that completes without an exception returns true, including a null result
     * or success false. The zip is deleted on every path after the existence check.
     */
    private boolean startUpPerformance(Context context, File file) {
        if (file == null || !file.exists()) {
            log.w("zip文件不存在");
            return false;
        }

        // Bytes are truncated to whole KB, so a 2047-byte zip counts as 1 KB.
        long fileSize = file.length() / 1024;
        if (!TrafficController.hasEnoughTrafficCount(fileSize)) {
            log.w("上传Performance文件时,流量不足" + fileSize + "KB(日志大小),放弃上传");
            file.delete();
            return false;
        }

        boolean res = true;
        try {

            StringBuilder pushParm = new StringBuilder();
            pushParm.append("apk_version=").append(ToolUtils.getAPPVersionCode(context));
            pushParm.append("&").append("plugin_version=").append(PluginManager.getPluginVersion());
            pushParm.append("&").append("device=").append(ToolUtils.getDeviceType());
            pushParm.append("&").append("token=").append(ToolUtils.getTokenFromSharedPreference());
            pushParm.append("&").append("imei=").append(SymevoPhoneInfo.getImei());
            pushParm.append("&").append("performance=").append(id);

            // the token is masked so it does not end up in the log
            log.d("startUpPerformance:"+pushParm.toString().replaceAll("token=[^&]*", "token=***"));
            String result = Symevo.getInstance().postFileRequest(SymevoConfigure.getUploadLogUrl(), "Content-Type: multipart/form-data; charset=UTF-8", pushParm.toString(), file.getAbsolutePath());
            if (result != null) {
                JSONObject ret = new JSONObject(result);
                if (ret.optBoolean("success", false)) {

                    file.delete();
                    return true;
                }
            }
        } catch (Exception e) {
            log.d("startUpPerformance Exception:"+e.getMessage());
            e.printStackTrace();
            res = false;
        }

        file.delete();
        return res;
    }

    /**
     * Refuses to reparse while a pass runs, so the sampling thread's duration and period cannot
     * change mid-pass. Duration outside 1 ms to two hours becomes three minutes. Period outside
     * 500 ms to 10 s becomes 3 s, so Period 200 becomes 3000. A missing key or bad JSON returns
     * false, but fields parsed before the failure keep their new values.
     */
    private boolean translateHeartBeatResponse() {
        if (isRunning) {
            return false;
        }
        String param = LocalConfig.getPerformanceParam(SymevoPluginApplication.getInstance().getContext());
        if (param.isEmpty()) {
            return false;
        }
        JSONObject object;
        try {
            object = new JSONObject(param);
            id = object.getLong("id");
            mDuration = object.getLong("Duration");
            mPeriod = object.getLong("Period");
            mServiceState = object.getLong("serviceState");

            if (mDuration <= 0 || mDuration > 2 * 60 * 60 * 1000) {
                mDuration = 3 * 60 * 1000;
            }

            if (mPeriod < 500 || mPeriod > 10 * 1000) {
                mPeriod = 3 * 1000;
            }


            if (mServiceState >= SERVICE_STATE_INVALID) {
                mServiceState = SERVICE_STATE_INVALID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends the JSON to the staging file, zips it into a timestamped archive and then deletes
     * the staging file. Because the file is opened in append mode, the deletion keeps each archive
     * to one pass. Returns null if zipping fails.
     */
    private File writeAndZip(String json) {
        writeToFile(path, fileName, json);

        List<File> files = new ArrayList<>();
        File file = new File(path + fileName);
        files.add(file);

        File zip = createZipFile(files);
        file.delete();

        return zip;
    }

    /**
     * Writes only when all three strings are non-empty and external storage is mounted. The
     * directory and file are created as needed, and any exception is caught without logging.
     */
    private void writeToFile(String dir, String fileName, String text) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(text) || TextUtils.isEmpty(fileName)) {
            return;
        }

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File destDir = new File(dir);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                File file = new File(dir + File.separator + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileWriter fw = new FileWriter(dir + "/" + fileName, true);
                PrintWriter pw = new PrintWriter(fw);
                pw.print(text + "\r\n");
                pw.close();
                fw.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 创建日志压缩文件
     *
     * @param files 日志文件列表
     */
    private File createZipFile(List<File> files) {
        // Returns null for a null or empty list, or when zipping throws an IOException.
        if (files == null || files.size() <= 0) {
            return null;
        }

        File zipFile = getZipFile();
        try {
            ZipUtil.zipFiles(files, zipFile, new ZipUtil.ZipListener() {
                @Override
                public void zipProgress(int progress) {
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return zipFile;
    }

    private File getZipFile() {
        File dictory = StorageHelper.getAppStorageDirctory(SymevoPluginApplication.getInstance().getContext());
        String fileName = "Perf";

        // The archive name is Perf followed by a second-resolution timestamp in yyyyMMddHHmmss
        // form and the .zip suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String time = sdf.format(new Date(System.currentTimeMillis()));
        fileName = fileName + time + ".zip";

        File zipFile = new File(dictory, fileName);
        try {
            zipFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return zipFile;
    }

    /**
     * Values compared against the entries of the native state array; SERVICE_RUNNING lets sampling
     * start for the selected service.
     */
    public static final int SERVICE_UNRUN = -1;
    public static final int SERVICE_UNRUNNING = 0;
    public static final int SERVICE_RUNNING = 1;

    /**
     * Indices into the native state array that the heartbeat's serviceState selects. NONE makes
     * sampling start regardless of any state.
     */
    public static final int SERVICE_STATE_NONE = 0;
    public static final int SERVICE_STATE_INTERCEPT = 1;
    public static final int SERVICE_STATE_SAVEPHOTO = 2;
    public static final int SERVICE_STATE_TSRSTATE = 3;
    public static final int SERVICE_STATE_SINGLEMERGE = 4;
    public static final int SERVICE_STATE_PHOTOUPLOAD = 5;
    public static final int SERVICE_STATE_DEVDETECTION = 6;
    public static final int SERVICE_STATE_GETVIDEOTIME = 7;
    /**
     * Used as the clamp and failure value. It is still a valid index into the nine-slot array.
     */
    private static final int SERVICE_STATE_INVALID = 8;
}
