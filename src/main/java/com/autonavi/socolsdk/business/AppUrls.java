/*
 * Serializable holder of a version number and endpoint URL strings, with no logic; callers read
 * and set the public fields directly.
 */
package com.autonavi.socolsdk.business;

import java.io.Serializable;

public class AppUrls implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 10L;
    /**
     * Starts at 0, and each URL starts null until assigned.
     */
    public long version;

    public String RelockUrl;
    public String RegisterUrl;
    public String ConfigUrl;
    public String FlowUrl;
    public String HeartBeatUrl;
    public String LogUrl;
    public String TaskUnlockUrl;

    public String SettingUrl;
    public String DetectionPhotoUrl;
    public String UploadEventsUrl;
    public String UploadFindVideoUrl;
    public String UploadPhotoUrl;
    public String UploadSdcardStatusUrl;
    public String UploadAutoAuthStatusUrl;

    public String HighTrkUrl;
    public String TBTRouteUrl;
    public String OcclusionStatusUrl;
}
