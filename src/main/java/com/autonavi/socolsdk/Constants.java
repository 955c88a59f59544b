/*
 * Central holder of static constants: intent action names and extra keys, result-map keys, numeric
 * status codes for GPS, update and download outcomes, file and directory names, and build
 * switches. All are final except DBG and MOLOCK_GPS, which can be changed at runtime. Final
 * primitives and strings here are compile-time constants, so other classes get their values copied
 * in when compiled and must be rebuilt after an edit.
 */
package com.autonavi.socolsdk;

import android.net.ConnectivityManager;

public class Constants {

    public static final String TIME_STAMP_ACTION = "com.symevo.intent.action.TIME_STAMP";
    public static final String TIME_STAMP_KEY = "time_stamp_key";

    /**
     * String keys for result fields; their spellings must match exactly wherever those fields are
     * written or read.
     */
    public static final String Tdescription = "description";
    public static final String Tsuccess = "success";
    public static final String TresultMap = "resultMap";
    public static final String Tcode = "code";
    public static final String TData = "data";

    /**
     * Same string as ACTION_STATE_CHANGE below.
     */
    public static final String ACTION_WIFI_CHANGE = "android.net.wifi.STATE_CHANGE";
    /**
     * Refers to the platform constant rather than a literal; ACTION_CONNECTIVITY_CHANGE below
     * holds the same action string.
     */
    public static final String ACTION_NET_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;
    /**
     * GPS codes sit in the 40s and update-check codes in the 30s, so none of these four values
     * collide.
     */
    public static final int OPENGPS = 40;
    public static final int CLOSEGPS = 41;
    public static final int CHECKUPDATEOK = 30;
    public static final int CHECKUPDATEFAIL = 31;


    /**
     * Download results use 0 for success and 1 for failure, distinct from the GPS and update
     * codes.
     */
    public static final int DOWNLOADOK = 0;
    public static final int DOWNLOADFAIL = 1;

    public static final String ACTION_START = "com.symevo.action.START";
    public static final String ACTION_STOP = "com.symevo.action.STOP";
    public static final String ACTION_ALARM = "com.symevo.action.ALARM";
    public static final String ACTION_AMAPAUTO_DATA = "com.symevo.action.AIDL";
    public static final String ACTION_TEST = "com.symevo.action.Test";
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_BROADCAST_AMAP_AUTO = "AUTONAVI_STANDARD_BROADCAST_SEND";
    public static final String ACTION_WIFI_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String ACTION_STATE_CHANGE = "android.net.wifi.STATE_CHANGE";
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_TIME_SET = "android.intent.action.TIME_SET";
    public static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
    public static final String ACTION_PLUGIN_UPDATE = "android.symevo.action.PLUGIN_UPDATE";
    public static final String ACTION_ENTER_SAFEGUARD_MODE = "ime.service.intent.action.ACTION_ENTER_SAFEGUARD_MODE";
    public static final String ACTION_EXIT_SAFEGUARD_MODE = "ime.service.intent.action.ACTION_EXIT_SAFEGUARD_MODE";
    public static final String ACTION_FLOW_SIZE = "ime.action.data.config";
    public static final String CAN_USE_FLAG_EXTRA = "symevo";
    public static final String CAN_USE_SIZE_EXTRA = "valid_size";

    public static final String DATA_PATH = "Symevo";
    public static final String PICTURE_PATH = "Data";
    public static final String AR_STATE_PATH = "AR_STATE";
    public static final String UUID_PATH = "UUID";

    public static final String UUID_AUTOHORITY = "com.autonavi.amapautolite.provider.symevo";
    public static final String AR_STATE_COLOUM = "ar_state";

    public static final String AMAP_AUTO_SERVICENAME = "com.autonavi.minimap.InitTBTService";
    public static final String AMAP_AUTO_PACKAGENAME = "com.autonavi.amapautolite";
    public static final String AMAP_AUTO_KEY_TYPE = "KEY_TYPE";
    public static final String AMAP_AUTO_EXTRA_STATE = "EXTRA_STATE";

    /**
     * Bare file names with no directory part.
     */
    public static final String TILT_MODEL = "biasdet_norm.xml";
    public static final String MODEL_DATA = "model.dat";
    public static final String BACKLIGHT_MODEL = "rtree.model";


    /**
     * Mutable, unlike the flags below, so it can be toggled while running.
     */
    public static boolean DBG = true;
    public static boolean MOLOCK_GPS = false;
    public static final boolean testFlag = false;
    public static final boolean logEncrypt = true;

    public static final boolean IS_CAN_USE_WIFI = true;
    public static final boolean isShowLogcat = false;//logcat switch
    public static final boolean isProduct = true;

    public static final int SYMEVO_HOST_VERSION = 51;//版本标志
    /**
     * Matched against PlatformType codes by PluginChannelInfo.getCurrentPlatformType; 0 selects
     * Common, and a value matching no code also falls back to Common.
     */
    public static final int platformType = 0;//平台标识，对应 PluginChannelInfo.PlatformType
}
