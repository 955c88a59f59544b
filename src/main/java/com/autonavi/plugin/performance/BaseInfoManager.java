/*
 * Collects a one-off description of the device hardware and OS on a background thread and posts it
 * to the event URL. startBaseInfoListen passes the string from baseInfoRecord to startUpBaseInfo.
 * That method wraps it with buildJson into a one-day event list, adds imei, plugin version and
 * channel as query parameters, checks the traffic budget and sends the JSON with postHttpRequest.
 * The class holds no instance state, so each call is independent of the others.
 */
package com.autonavi.plugin.performance;

import android.os.Build;
import android.text.TextUtils;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.performance.models.BaseInfoModel;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.SymevoConfigure;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.traffic.TrafficController;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoManager {
    private static final Logger log = Logger.getLogger(BaseInfoManager.class.getSimpleName());
    private static final String TAG = BaseInfoManager.class.getSimpleName();

    public void startBaseInfoListen() {
        // A fresh thread per call keeps the hardware reads and the blocking HTTP post off the
        // caller's thread. The boolean result of the upload is discarded.
        new Thread() {
            @Override
            public void run() {
                startUpBaseInfo(baseInfoRecord());
            }
        }.start();
    }

    /**
     * Gathers values from android.os.Build and PerformanceUtils into a BaseInfoModel and returns
     * its toString. buildJson stores that text as the string-valued info field, not as a nested
     * JSON object.
     */
    private String baseInfoRecord() {
        /*手机型号*/
        String model = android.os.Build.MODEL;
        /*设备公司*/
        String company = android.os.Build.MANUFACTURER;
        /*CPU类型*/
        String cpuName = PerformanceUtils.getCpuName();
        /*硬件*/
        String cpuHardware = PerformanceUtils.getHardWare();
        /*CPU架构*/
        String architecture = PerformanceUtils.getArchitecture();
        /* 获取设备的CPU指令集名称 */
        String cpuAbi =  android.os.Build.CPU_ABI;
        /*CPU核数*/
        int cpuNum = PerformanceUtils.getNumCores();
        /*CPU最大频率*/
        String cpuMaxFreq = PerformanceUtils.getMaxCpuFreq();
        /*CPU最小频率*/
        String cpuMinFreq = PerformanceUtils.getMinCpuFreq();
        /*系统版本*/
        String osVersion = android.os.Build.VERSION.RELEASE;
        /*总内存*/
        String memTotal = PerformanceUtils.getMemTotal();

        BaseInfoModel baseInfoModel = new BaseInfoModel();
        baseInfoModel.setDeviceName(model);
        baseInfoModel.setDeviceCompany(company);
        baseInfoModel.setCpuName(cpuName);
        baseInfoModel.setCpuHardware(cpuHardware);
        baseInfoModel.setCpuArchitecture(architecture);
        baseInfoModel.setCpuAbi(cpuAbi);
        baseInfoModel.setCpuNum(cpuNum);
        baseInfoModel.setCpuMaxFreq(cpuMaxFreq);
        baseInfoModel.setCpuMinFreq(cpuMinFreq);
        baseInfoModel.setOsVersion(osVersion);
        baseInfoModel.setMemTotal(memTotal);

        return baseInfoModel.toString();
    }

    /**
     * Returns false when JSON building fails, the JSON is empty or the traffic budget is too
     * small. It returns true once the request has been sent, whether or not a response came back.
     */
    private boolean startUpBaseInfo(String info) {
        log.w("startUpBaseInfo");

        String allJson;
        try {
            allJson = buildJson(info);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (allJson.isEmpty()) {
            log.w("上传 baseInfo isEmpty()");
            return false;
        }

        String url = SymevoConfigure.getEventUrl();

        int pluginVersion = PluginManager.getPluginVersion();
        // A negative plugin version is replaced with a fixed fallback, so the parameter always
        // carries a non-negative number.
        if (pluginVersion < 0) {
            pluginVersion = 340201;
        }

        StringBuffer params = new StringBuffer();
        params.append("imei=").append(SymevoPhoneInfo.getImei());
        params.append("&");
        params.append("pluginVersion=").append(pluginVersion);
        params.append("&");
        params.append("channelId=").append(SymevoPhoneInfo.getChannelId());

        // The size is counted in characters and truncated to whole KB. A 1500-character payload is
        // charged as 1 KB, and anything under 1024 characters is charged as 0.
        long fileSize = allJson.length() / 1024;
        if (!TrafficController.hasEnoughTrafficCount(fileSize)) {
            log.w("上传 baseInfo 文件时,流量不足" + fileSize + "KB(日志大小),放弃上传");
            return false;
        }

        SymevoRequest.getNetworkTypeForUpload();
        log.w("startUpBaseInfo:" + params.toString() + ",allJson:" + allJson);
        // The parameters travel as the query string and allJson as the JSON body. An empty result
        // is only logged and does not change the return value.
        String result = Symevo.getInstance().postHttpRequest(url, "Content-Type: application/json; charset=UTF-8", params.toString(), allJson);
        if (!TextUtils.isEmpty(result)) {
            log.d("result:" + result);
        } else {
            log.d("startUpBaseInfo error.");
        }
        return true;
    }

    /**
     * Produces a one-element array of the form [{date, items:[{name: deviceBaseInfo, count: 1,
     * info}]}]. The date is today's yyyyMMdd string from getStringDate.
     */
    private String buildJson(String baseInfo) throws JSONException {
        /*每日所有事件*/
        JSONArray events = new JSONArray();
        /*一天相关日志*/
        JSONObject dayEvents = new JSONObject();
        dayEvents.put("date", getStringDate(System.currentTimeMillis()));

        /*不同事件项*/
        JSONArray eventItems = new JSONArray();
        JSONObject baseInfoJson = new JSONObject();
        baseInfoJson.put("name", "deviceBaseInfo");
        baseInfoJson.put("count", 1);
        baseInfoJson.put("info", baseInfo);
        eventItems.put(baseInfoJson);

        dayEvents.put("items", eventItems);
        events.put(dayEvents);

        return events.toString();
    }

    /**
     * Calendar months are zero-based, hence the +1. The device's default time zone decides which
     * day a timestamp falls on.
     */
    private int[] getDate(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new int[]{year, month, day};
    }

    private String getStringDate(long timeInMillis) {
        int[] date = getDate(timeInMillis);
        // Zero-pads each part to yyyyMMdd, so month 3 and day 5 become 03 and 05. The fixed locale
        // keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.CHINA, "%04d%02d%02d", date[0], date[1], date[2]);
    }
}
