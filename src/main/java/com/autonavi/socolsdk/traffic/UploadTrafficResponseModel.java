/*
 * Parses the upload reply into code, success and a resultMap with appCollectStatus and
 * avilableData. Malformed JSON or any missing field sets parseError and forces success to false.
 */
package com.autonavi.socolsdk.traffic;

import org.json.JSONObject;

/**
 * 上传流量返回数据的解析
 */
public class UploadTrafficResponseModel {
    public String code;
    public boolean success;
    /**
     * @deprecated 该值目前没有
     */
    @Deprecated
    public int status;
    public UploadTrafficResponseModel.ResultMap resultMap = new UploadTrafficResponseModel.ResultMap();

    /**
     * Fields parsed before a failure keep their values, which is why TrafficController checks
     * parseError before success.
     */
    public UploadTrafficResponseModel(String jsonStr) {

        try {
            parseError = false;
            JSONObject jsonObject = new JSONObject(jsonStr);
            code = jsonObject.getString("code");
            success = jsonObject.getBoolean("success");
            JSONObject jsonResultMapObject = (JSONObject) jsonObject.get("resultMap");
            resultMap.appCollectStatus = jsonResultMapObject.getInt("appCollectStatus");
            // Read as a double; TrafficController treats it as megabytes.
            resultMap.avilableData = jsonResultMapObject.getDouble("avilableData");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            parseError = true;
        }
    }

    public boolean parseError;

    public static class ResultMap {
        int appCollectStatus;
        double avilableData;
    }
}
