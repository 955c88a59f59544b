package com.autonavi.socolsdk.nmea;

public class GPGGA {//只解析位置最佳数据
    public String satelliteTime = null;//utc时间 忽略时区 格式为 hhmmss.ss
    public int gpsStatus = 0;//0：定位不可用 1：非差分定位 2：差分定位 3：无效PPS 4:固定解 5：浮点解 6：正在估算
    public int satelliteNO = 0;//用于定位的卫星数
    public float HDOP = 0f;//水平精确度因子
    public double lat = 0.0d;//纬度
    public double lon = 0.0d;//经度

    public float GNGGA_HDOP;// 本身正常的GNGGA也有hdop和卫星颗数，但是上面的HDOP等信息属于GPGGA，该信息是需要用的，所以作为一个单独信息存在
    public long lastGNGGATime;// 根据时间戳来判断GNGGA_HDOP的时效性

    public long currentTimeMillis;//获取到的系统时间

    /**
     * reset leaves GNGGA_HDOP, lastGNGGATime and currentTimeMillis alone; the resolver ages the
     * GNGGA pair separately.
     */
    public void reset(){
        satelliteTime = null;//未提取
        gpsStatus = 0;
        satelliteNO = 0;
        HDOP = 0f;
        lat = 0.0d;
        lon = 0.0d;
    }

}
