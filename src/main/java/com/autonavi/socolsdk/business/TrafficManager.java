/*
 * Works out how much mobile data the collector may still use and reports it. handleTraffic
 * subtracts locally recorded consumption from the server allowance kept by TrafficController,
 * tells SettingCallback whether at least 1 KB remains, and passes the KB figure with a status type
 * to Symevo. It then updates the current traffic model and, when the last model is not from the
 * same day within half an hour, uploads consumption to the traffic URL from SymevoConfigure. The
 * singleton also tracks connection and Wi-Fi state from APN type codes.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.NetUtils;
import com.autonavi.socolsdk.utils.ToolUtils;

/**
 * 流量预警策略:
 * 1. 启动时，检测是否可以进行统计
 * 2. 统计通过后，得到可使用流量
 * 3. 根据流量大小,进行流量预警或停止感知
 */
public class TrafficManager {

    /**
     * Created lazily from the plugin application context under the class lock.
     */
    private static TrafficManager mInstance = null;
    /**
     * Status types passed as the third argument of Symevo.setFlowSize.
     */
    private final int TYPE_NORMAL = 0;
    private final int TYPE_NOT_ENOUGH = 2;
    private final int TYPE_WIFI_STATUS_UNABLE = 3;
    private boolean mIsConnect;
    private boolean mIsWifi;
    private static final Logger log = Logger.getLogger("TrafficManager");

    public static synchronized TrafficManager getInstance() {
        if (mInstance == null) {
            Context context = SymevoPluginApplication.getInstance().getContext();
            mInstance = new TrafficManager(context);
        }
        return mInstance;
    }

    /**
     * Any nonzero APN type counts as connected; only type 4 also counts as Wi-Fi.
     */
    private TrafficManager(Context context) {
        int type = NetUtils.getAPNType(context);
        if (type != 0) { //0: 无网络
            mIsConnect = true;
        }
        if (type == 4) { //4: WiFi
            mIsWifi = true;
        }
    }

    /**
     * Both flags are recomputed from the new code: 4 gives connected Wi-Fi, another nonzero value
     * gives connected without Wi-Fi, and 0 gives neither.
     */
    public void notifyNetChanged(int apntype) {
        boolean isConnect = false;
        boolean isWifi = false;
        if (apntype != 0) {
            isConnect = true;
        }
        if (apntype == 4) {
            isWifi = true;
        }
        if ((mIsConnect != isConnect) || (mIsWifi != isWifi)) {
            mIsConnect = isConnect;
            mIsWifi = isWifi;
        }
    }

    /**
     * Synchronized so overlapping calls cannot interleave reading the allowance with updating the
     * traffic model.
     */
    public synchronized void handleTraffic(){
        Context context = SymevoPluginApplication.getInstance().getContext();
        long serverCanUseTotalFlow = TrafficController.getLatestCanUseFlowFromServer();
        long localConsumedTrafficSize = TrafficController.getConsumedTrafficSize(context);
        // Remaining bytes are the server allowance minus local consumption, and this may be
        // negative. Under one KB counts as none, for the listener as for the flow size below.
        long enabledTrafficSizeOriginal = serverCanUseTotalFlow-localConsumedTrafficSize;
        boolean enableFlag =enabledTrafficSizeOriginal >= 1024;
        new SettingCallback().notifyTrafficStatus(enableFlag);
        // Truncates to KB. For example, 1500 bytes gives 1 KB and normal status. 1000 bytes gives
        // 0 KB and TYPE_NOT_ENOUGH, and notifyTrafficStatus above got false.
        int enabledTrafficSizeKb = (int)(enabledTrafficSizeOriginal/1024);
        NetUtils.getAPNType(SymevoPluginApplication.getInstance().getContext());
        if(enabledTrafficSizeKb<= 0){
            Symevo.getInstance().setFlowSize(false,0, TYPE_NOT_ENOUGH);
        }else{
            Symevo.getInstance().setFlowSize(true,enabledTrafficSizeKb, TYPE_NORMAL);
        }
        log.i("可用流量为:"+enabledTrafficSizeKb +"KB");
        // beginTimeSeconds is in seconds, and multiplying by 1000L does the arithmetic in long so
        // the milliseconds value does not overflow int.
        long latestTrafficModelTime = TrafficController.getLatestTrafficModel().beginTimeSeconds *1000L;
        long now = System.currentTimeMillis();
        // An upload is due whenever the last model is not from the same day within half an hour of
        // now.
        boolean isUpdateLastTrafficModelFlag =  !ToolUtils.isSameDayAndLessThanHalfAnHour(latestTrafficModelTime,now);
        // The model update runs on every call and always before any upload is started.
        TrafficController.updateCurrentTrafficModel(context,isUpdateLastTrafficModelFlag);
        if(isUpdateLastTrafficModelFlag){
            log.i("即将上传流量统计");
            uploadTrafficInfoAndGetAvailableSize();
        }
    }
    private void uploadTrafficInfoAndGetAvailableSize() {
        log.i("即将上报流量消耗信息,并获取可用流量。");
        Context context = SymevoPluginApplication.getInstance().getContext();
        // Query fragment sent with the report: iccid, then token, then the normalized parameters,
        // joined with "&" as returned, without further encoding.
        StringBuilder extendedParas = new StringBuilder();
        extendedParas.append("iccid=");
        extendedParas.append(ToolUtils.getIccid(context));
        extendedParas.append("&token=");
        extendedParas.append(ToolUtils.getTokenFromSharedPreference());
        extendedParas.append("&");
        extendedParas.append(ToolUtils.getNormalizeParas(context));
        TrafficController.uploadTrafficInfo(context, SymevoConfigure.getUploadTrafficUrl(),
                extendedParas.toString(),null);
    }
}
