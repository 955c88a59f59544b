/*
 * Counts the bytes consumed by the engine and by downloads, splits them into timed segments, and
 * keeps the segments that still need uploading as a JSON array in the "traffic" shared
 * preferences. init must run first. It sets the baseline startCost, creates the live segment, and
 * moves the segment saved by the previous run into the upload history. getLatestTrafficModel
 * measures the live segment against the baseline, and updateCurrentTrafficModel either persists it
 * or archives it and starts a new one. A successful upload removes the sent records and stores the
 * server allowance, which hasEnoughTrafficCount compares with history plus live consumption.
 */
package com.autonavi.socolsdk.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.DownloadTrafficCounter;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.utils.NetUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TrafficController
 * 流量统计控制类
 * 初始化时，取出之前还没有上传的统计信息，准备开始新的统计。
 */
public class TrafficController {

    private final static Logger log = Logger.getLogger("TrafficController");

    private static final String Shared_Preference_Name = "traffic";
    /**
     * Holds a JSON array of TrafficModel.toString objects, while the three current_* keys hold the
     * live segment so the next init can archive it.
     */
    private static final String Shared_Preference_Key_History = "mobile_history";
    private static final String SP_Key_Current_Begin_Time = "current_begin_time";
    private static final String SP_Key_Current_End_Time = "current_end_time";
    private static final String SP_Key_Current_Cost_Byte = "current_cost_byte";

    /**
     * 启動時候的流量值
     */
    private static long startCost = 0;
    /**
     * 已从下载计数中取出的下载流量，之后每次读取都包含它
     */
    private static long downloadCost = 0;
    /**
     * 服务端返回的可用流量大小
     */
    private static volatile long canUseFlowFromServer = 0;
    /**
     * Lazily opened by getSharedPreferences; the other methods reassign it from that method on
     * each access.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * 标记是否正在上传流量数据
     */
    private static volatile boolean isUploading = false;
    /**
     * 当前的流量统计信息
     */
    private static TrafficModel currentTrafficModel;

    /**
     * 初始化流量控制器
     */
    public static void init(Context context) {
        // Baseline for the live segment; every later reading is measured against it. Downloads
        // not yet drained (e.g. from the previous run) stay out of it, so the live segment counts
        // them.
        startCost = Symevo.getInstance().getTrafficTotal() + downloadCost;
        log.i("初始化流量控制,初始值为:" + startCost);
        currentTrafficModel = new TrafficModel();
        currentTrafficModel.beginTimeSeconds = System.currentTimeMillis() / 1000;
        insertNeedUploadTrafficInfo(context, getCurrentTrafficModelFromSP(context));
        // The saved segment is now in the history, so a next restart does not archive it again.
        getSharedPreferences(context).edit().remove(SP_Key_Current_Begin_Time).remove(SP_Key_Current_End_Time)
                .remove(SP_Key_Current_Cost_Byte).apply();
    }

    /**
     * The synchronized check-and-set of isUploading lets only one upload thread run at a time, and
     * every exit path of the thread clears the flag again. On any failure nothing is deleted, so
     * the same records are sent again next time.
     */
    public static synchronized void uploadTrafficInfo(final Context context, final String url, final String params, final UploadTrafficInfoCallback callBack) {
        if (isUploading) {
            return;
        }
        isUploading = true;
        new Thread() {
            @Override
            public void run() {
                // A snapshot of the history taken once; only these records are deleted after
                // success.
                String reqJsonStr = getNeedUploadTrafficInfo(context);
                log.i("上传的流量消耗信息:Json:" + reqJsonStr);
                String responseJsonStr = SymevoRequest.uploadTrafficInfo(url, params, reqJsonStr);
                log.i("上传流量结果:" + responseJsonStr);

                if (TextUtils.isEmpty(responseJsonStr)) {
                    log.w("上传流量结果为空");
                    isUploading = false;
                    if (null != callBack) {
                        callBack.onResponse(UploadTrafficInfoCallback.UploadTrafficResult.RESPONSE_EMPTY_ERROR, 0);
                    }
                    return;
                }

                // Any malformed or incomplete reply sets parseError and leaves success false.
                UploadTrafficResponseModel uploadTrafficResponseModel = new UploadTrafficResponseModel(responseJsonStr);

                if (uploadTrafficResponseModel.parseError) {
                    log.w("解析上传流量的返回结果异常");
                    isUploading = false;
                    if (null != callBack) {
                        callBack.onResponse(UploadTrafficInfoCallback.UploadTrafficResult.JSON_PARSE_ERROR, 0);
                    }
                    return;
                }

                if (!uploadTrafficResponseModel.success) {
                    log.w("上报流量时,服务器返回false");
                    isUploading = false;
                    if (null != callBack) {
                        callBack.onResponse(UploadTrafficInfoCallback.UploadTrafficResult.SERVER_ERROR, 0);
                    }
                    return;
                }
                // 解析正常，并且服务器返回正确，插件可使用的流量为服务端返回大小,并将本地存储的统计流量重置
                canUseFlowFromServer = (long) (uploadTrafficResponseModel.resultMap.avilableData * 1024 * 1024);
                // Removes only records equal to the sent snapshot, so segments archived while the
                // request was running stay stored for the next upload.
                deleteUploadedTrafficInfo(context, reqJsonStr);
                isUploading = false;
                if (null != callBack) {
                    callBack.onResponse(UploadTrafficInfoCallback.UploadTrafficResult.SUCCESS, canUseFlowFromServer);
                }
            }
        }.start();
    }

    /**
     * 获取已消耗的流量，包括尚未上传的和增量消耗的
     */
    public synchronized static long getConsumedTrafficSize(Context context) {
        // Calling getLatestTrafficModel here also refreshes the live segment's end time and byte
        // count as a side effect.
        long result = getNeedUploadTrafficByteCount(context) + getLatestTrafficModel().trafficByteCount;
        log.i("已消耗尚未上传的流量为:" + result);
        return result;
    }

    public synchronized static TrafficModel getLatestTrafficModel() {
        // Example: with startCost 1000 and a current reading of 5000, the live segment holds 4000
        // bytes.
        long result = getCurrentTrafficBytes() - startCost;
        currentTrafficModel.endTimeSeconds = System.currentTimeMillis() / 1000;
        currentTrafficModel.trafficByteCount = result;
        log.d("最近流量统计:" + currentTrafficModel.toString());
        return currentTrafficModel;
    }

    /**
     * 更新本地消耗的流量大小，并根据参数判断是否需要重新起始流量消耗
     */
    public synchronized static boolean updateCurrentTrafficModel(Context context, boolean isNeedUpload) {
        if (isNeedUpload) {
            // The model is serialized to JSON inside insertNeedUploadTrafficInfo, so resetting its
            // fields below does not change the stored record.
            insertNeedUploadTrafficInfo(context, currentTrafficModel);
            // 已经保存了旧的流量，则该起始时间就是当前流量统计的终点。以新起始点开始，重新记录
            startCost += currentTrafficModel.trafficByteCount;
            currentTrafficModel.beginTimeSeconds = System.currentTimeMillis() / 1000;
            currentTrafficModel.endTimeSeconds = System.currentTimeMillis() / 1000;
            currentTrafficModel.trafficByteCount = 0;
        }
        // Runs in both branches so a restart can archive the segment through init; the method
        // always returns true.
        updateCurrentTrafficModelToSP(context, currentTrafficModel);
        return true;
    }

    /**
     * 获取服务端返回的可用流量大小（字节）
     */
    public static long getLatestCanUseFlowFromServer() {
        // Bytes; stays 0 until an upload succeeds.
        return canUseFlowFromServer;
    }

    /**
     * 是否有足够的可用流量，如果剩余流量大于参数值则返回true
     *
     * @param size 所需流量大小（单位：KB）
     * @return true：有足够流量
     */
    public static boolean hasEnoughTrafficCount(long size) {
        long latestCanUseFlowFromServer = getLatestCanUseFlowFromServer();
        NetUtils.getAPNType(SymevoPluginApplication.getInstance().getContext());
        // Remaining bytes are divided by 1024 to compare in KB, and the comparison is strict.
        // Example: an allowance of 2097152 bytes minus 1048576 consumed gives 1024 KB, which is
        // enough for size 1023 but not for 1024. Once consumption exceeds the allowance, the
        // difference is negative.
        return (latestCanUseFlowFromServer - getConsumedTrafficSize(SymevoPluginApplication.getInstance().getContext())) / 1024
                > size;
    }

    /**
     * 获取当前流量统计总和（包括下载任务消耗，获取下载流量时会将已累计的下载流量置0）
     */
    private static long getCurrentTrafficBytes() {
        // Each call drains the download counter into downloadCost, so the reading only grows,
        // as the engine's total does.
        long currentCost = Symevo.getInstance().getTrafficTotal();
        // The counter's value is folded into downloadCost, so later readings keep including it.
        long downloadTraffic = DownloadTrafficCounter.getAndClear();
        if (downloadTraffic > 0) {
            log.i("下载消耗大小为:" + downloadTraffic + "字节");
        }
        downloadCost += downloadTraffic;
        return currentCost + downloadCost;
    }

    /**
     * 插入一条尚未上传的流量统计信息
     */
    private static boolean insertNeedUploadTrafficInfo(Context context, TrafficModel insertModel) {
        synchronized (TrafficController.class) {
            List<TrafficModel> modelList = getHistoryTrafficModeList(context);
            // contains uses TrafficModel.equals, so a record whose four fields all match a stored
            // one is logged and not added twice.
            if (!modelList.contains(insertModel)) {
                modelList.add(insertModel);
            } else {
                log.w(modelList.toString() + "已经包含了" + insertModel.toString() + "不再添加");
            }
            sharedPreferences = getSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The whole list is rewritten each time rather than appended.
            editor.putString(Shared_Preference_Key_History, TrafficController.toJson(modelList));
            editor.apply();
            return true;
        }
    }

    /**
     * 清除已经上传成功了的的流量统计信息
     */
    private static boolean deleteUploadedTrafficInfo(Context context, String uploadedJsonString) {
        synchronized (TrafficController.class) {
            List<TrafficModel> uploadedModel = toModeList(uploadedJsonString);
            List<TrafficModel> modelList = getHistoryTrafficModeList(context);
            // 将已经上传过的，存储的流量统计记录给删除
            modelList.removeAll(uploadedModel);
            String newJsonString = toJson(modelList);
            // 更新本地存储
            sharedPreferences = getSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Shared_Preference_Key_History, newJsonString);
            editor.apply();
            return true;
        }
    }

    /**
     * 获取当前需要上传的流量的总大小
     */
    private static long getNeedUploadTrafficByteCount(Context context) {
        // When the history is missing or unparseable, the list is empty and the total is 0.
        List<TrafficModel> modelList = getHistoryTrafficModeList(context);
        long totalByteCount = 0;
        for (TrafficModel model : modelList) {
            totalByteCount += model.trafficByteCount;
        }
        return totalByteCount;
    }

    private static String getNeedUploadTrafficInfo(Context context) {
        sharedPreferences = getSharedPreferences(context);
        // Returns the raw stored JSON; "[]" when nothing has been saved yet.
        String result = sharedPreferences.getString(Shared_Preference_Key_History, "[]");
        return result;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        if (null == sharedPreferences) {
            sharedPreferences = context.getSharedPreferences(Shared_Preference_Name, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * 获取历史使用流量信息
     *
     * @return 尚未上传的流量统计列表
     */
    private static List<TrafficModel> getHistoryTrafficModeList(Context context) {
        sharedPreferences = getSharedPreferences(context);
        String result = sharedPreferences.getString(Shared_Preference_Key_History, "[]");
        return toModeList(result);
    }

    /**
     * A parse error is caught, and the list keeps whatever records were read before the failure;
     * for "[]" it is empty.
     */
    private static List<TrafficModel> toModeList(String jsonStr) {
        List<TrafficModel> result = new LinkedList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int jsonArrLength = jsonArray.length();
            for (int i = 0; i < jsonArrLength; i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                TrafficModel model = new TrafficModel();
                model.beginTimeSeconds = jsonObject.getLong("start_time");
                model.endTimeSeconds = jsonObject.getLong("end_time");
                model.remainByteCount = jsonObject.getLong("remain");
                model.trafficByteCount = jsonObject.getLong("amount");
                result.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String toJson(List<TrafficModel> modelList) {
        String result = "";
        try {
            JSONArray jsonArray = new JSONArray();
            for (TrafficModel model : modelList) {
                // Relies on TrafficModel.toString producing the same keys that toModeList reads
                // back.
                jsonArray.put(new JSONObject(model.toString()));
            }
            result = jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void updateCurrentTrafficModelToSP(Context context, TrafficModel model) {
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(SP_Key_Current_Begin_Time, model.beginTimeSeconds);
        editor.putLong(SP_Key_Current_End_Time, model.endTimeSeconds);
        editor.putLong(SP_Key_Current_Cost_Byte, model.trafficByteCount);
        editor.apply();
    }

    private static TrafficModel getCurrentTrafficModelFromSP(Context context) {
        sharedPreferences = getSharedPreferences(context);
        TrafficModel model = new TrafficModel();
        // With no saved segment, both times default to now and the count to 0, so on a first run
        // init archives a zero-byte segment.
        model.beginTimeSeconds = sharedPreferences.getLong(SP_Key_Current_Begin_Time, System.currentTimeMillis() / 1000);
        model.endTimeSeconds = sharedPreferences.getLong(SP_Key_Current_End_Time, System.currentTimeMillis() / 1000);
        model.trafficByteCount = sharedPreferences.getLong(SP_Key_Current_Cost_Byte, 0);
        return model;
    }

}
