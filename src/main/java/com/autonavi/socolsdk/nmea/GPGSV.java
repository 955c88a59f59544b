package com.autonavi.socolsdk.nmea;

public class GPGSV {
    public String mPrn;//卫星号
    public float mElevation;//卫星仰角
    public float mAzimuth;//方位角
    public float mSnr;//信噪比

    /**
     * Time of the last update; the resolver evicts the entry with the smallest value.
     */
    public long currentSysTime;
}
