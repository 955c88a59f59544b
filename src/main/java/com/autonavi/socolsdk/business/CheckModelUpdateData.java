/*
 * Static, process-wide holder for the detection model's file list and version, plus a set of
 * constant key strings.
 */
package com.autonavi.socolsdk.business;

import java.util.List;

/**
 * Function： 用于管理检测模型的数据变量
 */

public class CheckModelUpdateData {
    public static List<String> modelFileList;//模型文件列表
    /**
     * Stays -1 until some caller assigns a version.
     */
    public static int verson = -1;//模型版本

    public static final String VERSION = "version";
    public static final String MERGE_PARAM = "merge_param";
    public static final String DETECTION_PARAM = "detection_param";
    public static final String RECOG = "recog";
    public static final String FLAG_TYPES = "flag_types";
    public static final String RECOG_PARAMS = "recog_params";
    public static final String LABELS = "labels";
}
