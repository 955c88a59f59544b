/*
 * Serializable holder for an app status snapshot: a version number, flags for stopping data
 * collection and for uploading occlusion photos, and a traffic limit that defaults to 20.
 */
package com.autonavi.socolsdk.business;

import java.io.Serializable;

/**
 * Function：App状态
 */

public class AppStatus implements Serializable {
    private static final long serialVersionUID = 3L;
    public long version = 0;
    public boolean isStopCollect = false;//是否停止数据采集
    public boolean isUploadOcclusion = false;//是否上传遮挡照片
    public float fTrafficDataLimit = 20f;//默认20M流量
}
