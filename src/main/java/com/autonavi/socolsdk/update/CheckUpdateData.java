/*
 * Plain holder for one update offer. Each T-prefixed static string holds the key name that matches
 * one field, for code that reads or writes these values by key.
 */
package com.autonavi.socolsdk.update;

public class CheckUpdateData {
    /**
     * The lowercased type picks the path in UpdateManager: apk, plugin or tsr_model.
     */
    public String type;
    public boolean isForced;
    public String md5;
    public String url;
    public int  version;
    public int isUseRange;

    public int minPluginVerForModel;
    public String  modelConfigName;


    public static String TType = "type";
    public static String TisForced = "isForced";
    public static String Tmd5 = "md5";
    public static String Turl = "url";
    public static String Tversion = "version";
    public static String TisUseRange = "isUseRange";

    public static String TminPluginVerForModel = "minPluginVerForModel";
    public static String TmodelConfigName = "modelConfigName";

}
