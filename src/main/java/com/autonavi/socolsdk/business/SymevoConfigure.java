/*
 * Turns server-sent instructions into calls on the update and log-upload code and resolves the
 * endpoints used for registration, traffic, log and event uploads. updateSymevo parses an update
 * reply into a CheckUpdateData and hands it to UpdateManager, and uploadLog chooses between a full
 * upload and an error-only upload. Each URL getter reads a native config key through the plugin
 * application context and falls back to a built-in address when that value is empty.
 */
package com.autonavi.socolsdk.business;

import android.text.TextUtils;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socolsdk.log.LogUploader;
import com.autonavi.socolsdk.update.CheckUpdateData;
import com.autonavi.socolsdk.update.UpdateManager;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.ToolUtils;

import org.json.JSONObject;

/**
 * 配置Socol信息
 */
public class SymevoConfigure {

    /**
     * 处理服务端下发的更新信息
     */
    public static void updateSymevo(String response) {
        // Any parse or type error, from the JSON helper or from the typed getters, is caught and
        // printed, so a malformed reply quietly skips the update.
        try {
            JSONObject jsonObject = ToolUtils.getJSONObject(response);
            // All five required fields must be present, otherwise the reply is ignored and
            // UpdateManager is not called.
            if (!jsonObject.has(CheckUpdateData.TisForced) ||
                    !jsonObject.has(CheckUpdateData.Tmd5) ||
                    !jsonObject.has(CheckUpdateData.Turl) ||
                    !jsonObject.has(CheckUpdateData.Tversion) ||
                    !jsonObject.has(CheckUpdateData.TType)) {
                return;
            }
            CheckUpdateData checkUpdateData = new CheckUpdateData();
            checkUpdateData.isForced = jsonObject.getBoolean(CheckUpdateData.TisForced);
            checkUpdateData.md5 = jsonObject.getString(CheckUpdateData.Tmd5);
            checkUpdateData.url = jsonObject.getString(CheckUpdateData.Turl);
            checkUpdateData.type = jsonObject.getString(CheckUpdateData.TType);
            checkUpdateData.version = jsonObject.getInt(CheckUpdateData.Tversion);
            // Range use defaults to 1 when the field is absent, and optInt also falls back to 1
            // when the field is present but not an int.
            checkUpdateData.isUseRange = 1;
            if (jsonObject.has(CheckUpdateData.TisUseRange)) {
                checkUpdateData.isUseRange = jsonObject.optInt(CheckUpdateData.TisUseRange,1);
            }
            // These optional fields keep the values CheckUpdateData gives them when the reply
            // omits them.
            if (jsonObject.has(CheckUpdateData.TminPluginVerForModel)){
                checkUpdateData.minPluginVerForModel = jsonObject.getInt(CheckUpdateData.TminPluginVerForModel);
            }
            if (jsonObject.has(CheckUpdateData.TmodelConfigName)){
                checkUpdateData.modelConfigName = jsonObject.getString(CheckUpdateData.TmodelConfigName);
            }
            UpdateManager.getInstance().processCheckUpdate(checkUpdateData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传日志接口,选择是上传正常的日志，还是只上传错误的日志
     */
    public static void uploadLog(String logType) {
        // Null or empty means no upload; only the exact string "all" uploads everything, and any
        // other value, including "ALL", uploads errors only.
        if (TextUtils.isEmpty(logType)) {
            return;
        }
        if (logType.equals("all")) {
            LogUploader.getInstance().prepareUpload();
        } else {
            LogUploader.getInstance().prepareUploadError();
        }
    }

    public static String getRegisterUrl() {
        // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty value both
        // fall back to the built-in address.
        String registUrl = LocalConfig.getNativeConfig(PluginManager.getApplicationContext(), "RegisterUrl");
        if (TextUtils.isEmpty(registUrl)) {
            registUrl = "https://collector.example/app/register";
        }
        return registUrl;
    }

    /**
     * Same lookup and fallback under key TrafficUploadUrl; TrafficManager posts its consumption
     * report here.
     */
    public static String getUploadTrafficUrl() {
        String trafficUrl = LocalConfig.getNativeConfig(PluginManager.getApplicationContext(), "TrafficUploadUrl");
        if (TextUtils.isEmpty(trafficUrl)) {
            trafficUrl = "https://collector.example/app/upload-data-traffic";
        }
        return trafficUrl;
    }

    /**
     * Same lookup and fallback under key LogUploadUrl.
     */
    public static String getUploadLogUrl() {
        String uploadUrl = LocalConfig.getNativeConfig(PluginManager.getApplicationContext(), "LogUploadUrl");
        if (TextUtils.isEmpty(uploadUrl)) {
            uploadUrl = "https://collector.example/task/upload-log";
        }
        return uploadUrl;
    }

    /**
     * Same lookup and fallback under key EventUploadUrl.
     */
    public static String getEventUrl() {
        String eventUrl = LocalConfig.getNativeConfig(PluginManager.getApplicationContext(), "EventUploadUrl");
        if (TextUtils.isEmpty(eventUrl)) {
            eventUrl = "https://collector.example/app/event-tracking";
        }
        return eventUrl;
    }
}
