/*
 * Callback interface through which a service reports registration, unbinding, picture uploads and
 * their result, video-stream and traffic-switch changes, and closing.
 */
package com.autonavi.socolsdk.Interface;

/**
 * Socol服务的回调接口
 */
public interface IServiceCallback {

    void registerSuccess();

    void onUnbindSymevoService();

    void onPictureUpload();

    void notifyVideoStatus(boolean stream);

    /**
     * 流量开关变化
     */
    void notifyTrafficStatus(boolean on);

    /**
     * 图片上传的回调接口
     */
    void onPictureUploadFinish(int state);

    /**
     * 关闭SOCOLSERVICE
     */
    void onCloseSymevoService();
}
