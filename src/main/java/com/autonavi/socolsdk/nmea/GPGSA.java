package com.autonavi.socolsdk.nmea;

import java.util.ArrayList;
import java.util.List;

public class GPGSA {//钻星信息
    /**
     * Entries hold only mPrn; the other fields come from the GSV cache, looked up by PRN.
     */
    public List<GPGSV> mPrnList = new ArrayList<>();//伪距号 null号保留
    public float PDOP = 0f;//位置精确度因子 (DOP值 精确度越高 值越小)
    public long currentSysTime;

    public void reset() {
        PDOP = 0f;
        mPrnList.clear();
    }
}
