package com.autonavi.socolsdk.nmea;

public class GPRMC {
    public String date;//utc时间,ddmmyy
    public int locationStatus = 0;//定位状态 0：无效 1：有效
    /**
     * Stored as a number: 0 for N or unknown, 1 for A, 2 for D, 3 for E.
     */
    public int locationMode = 0;//定位模式 （n：没有定位 a：自主定位  d 差分 e估算')

    public long currentTimeMillis;//获取到的系统时间

    public void reset(){
        date = null;//未提取
        locationStatus = 0;
        locationMode = 0;
        currentTimeMillis = 0L;
    }

}
