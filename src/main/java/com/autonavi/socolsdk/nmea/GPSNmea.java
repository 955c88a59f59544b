package com.autonavi.socolsdk.nmea;

import java.util.ArrayList;
import java.util.List;

public class GPSNmea {//最终数据
    public int gpsStatus;//0：定位不可用 1：非差分定位 2：差分定位 3：无效PPS 4:固定解 5：浮点解 6：正在估算
    public int satelliteNO;//用于定位的卫星数
    public float HDOP;//水平精确度因子
    public double lat;//纬度
    public double lon;//经度

    public int locationMode;//定位模式 n：没有定位 a：自主定位
    public int locationStatus;//0：无效 1：有效
    /**
     * Epoch seconds built from the RMC date and the GGA time; 0 when either is missing or
     * malformed.
     */
    public long satelliteTime;//卫星时间 单位：秒

    public float PDOP;//位置精确度因子 (DOP值 精确度越高 值越小)

    public List<GPGSV> gpgsvList = new ArrayList<>();
}
