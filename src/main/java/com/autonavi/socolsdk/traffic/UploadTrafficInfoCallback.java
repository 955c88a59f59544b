/*
 * Delivers the result of TrafficController.uploadTrafficInfo on its background thread.
 * canUseTraffic is the server allowance in bytes on SUCCESS and 0 for every error result.
 */
package com.autonavi.socolsdk.traffic;

/**
 * 上传流量结果回调
 */
public interface UploadTrafficInfoCallback {
    enum UploadTrafficResult {
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 服务器返回空
         */
        RESPONSE_EMPTY_ERROR,
        /**
         * 服务器返回不为空，但json解析错误
         */
        JSON_PARSE_ERROR,
        /**
         * Json解析正常，但服务器返回error，说明服务器出错
         */
        SERVER_ERROR
    }

    /**
     * @param uploadTrafficResult 上传结果
     * @param canUseTraffic       可用的流量大小，只有上传流量成功时才有用
     */
    void onResponse(UploadTrafficResult uploadTrafficResult, long canUseTraffic);
}
