/*
 * Process-wide static holder for the IMEI, UUID, channel ID, token and city code. Each setter
 * overwrites the stored value, and each getter returns null until its setter has run. Nothing is
 * persisted here. SymevoRequest.registerApp stores the token through setToken, and upLoadLog reads
 * the IMEI and token.
 */
package com.autonavi.socolsdk.models;

/**
 * 存储用户的IMEI,UUID,ChannelID
 */
public class SymevoPhoneInfo {

    private static String imei;
    private static String uuid;
    private static String channelId;
    private static String token;
    private static String city;

    public static String getImei() {
        return imei;
    }

    public static String getUuid() {
        return uuid;
    }

    public static String getChannelId() {
        return channelId;
    }

    /**
     * 获取Token
     */
    public static String getToken() {
        return token;
    }

    public static void setImei(String imei0) {
        imei = imei0;
    }

    public static void setUuid(String uuid0) {
        uuid = uuid0;
    }

    public static void setChannelId(String channelId0) {
        channelId = channelId0;
    }

    /**
     * 设置Token
     */
    public static void setToken(String token0) {
        token = token0;
    }
    /**
     * 获取当前地址code
     */
    public static String getCity(){
        return city;
    }

    /**
     * 设置当前地址code
     */
    public static void setCity(String city0){
        city = city0;
    }

    /**
     * A public mutable flag that starts false; none of the code in this class changes it.
     */
    public static boolean isRegistered = false;
}
