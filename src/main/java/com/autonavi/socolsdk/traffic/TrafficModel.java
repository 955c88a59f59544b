/*
 * Holds one measurement segment, with times in epoch seconds and sizes in bytes. toString produces
 * the JSON object that TrafficController stores and uploads, and equals compares all four fields,
 * which is what the history's duplicate check and deletion rely on.
 */
package com.autonavi.socolsdk.traffic;

/**
 * 流量消耗数据模型
 */
public class TrafficModel {
    /**
     * 开始时间(s)
     */
    public long beginTimeSeconds;
    /**
     * 终止时间(s)
     */
    public long endTimeSeconds;
    /**
     * 剩余流量（可不填,默认为0）
     */
    public long remainByteCount;
    /**
     * 消耗流量
     */
    public long trafficByteCount;

    /**
     * 转化为 json 表示
     */
    @Override
    public String toString() {
        return "{" +
                "\"start_time\":" + beginTimeSeconds +
                ",\"end_time\":" + endTimeSeconds +
                ",\"amount\":" + trafficByteCount +
                ",\"remain\":" + remainByteCount +
                "}";
    }

    /**
     * The non-short-circuit & yields the same result as && here, because each operand is a plain
     * comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof TrafficModel)) {
            return false;
        }
        TrafficModel other = (TrafficModel) obj;
        return other.beginTimeSeconds == this.beginTimeSeconds
                & other.endTimeSeconds == this.endTimeSeconds
                & other.trafficByteCount == this.trafficByteCount
                & other.remainByteCount == this.remainByteCount;
    }

}
