/*
 * Accumulates performance entries in one growing string and serializes them, with two SD card
 * sizes and a time-consumption label, into a JSON object. addPerformance appends text unchanged.
 * toString assumes the joined text ends with a separator character, which it strips before closing
 * the array. clear resets every field so the same object can collect a new run.
 */
package com.autonavi.plugin.performance.models;

public class PerformanceExtModel {
    private String performances;
    private long sdcardAvalibleSize;
    private long sdcardAllSize;
    private String timeConsume;

    /**
     * Concatenation only. With performances at "{a}," and input "{b}," the field becomes
     * "{a},{b},". A null field counts as empty, so the first call stores the input alone.
     */
    public void addPerformance (String performance) {
        StringBuilder builder = new StringBuilder();
        if (performances != null) {
            builder.append(performances);
        }
        performances = builder.append(performance).toString();
    }

    public void setSdcardAvalibleSize(long size) {
        this.sdcardAvalibleSize = size;
    }

    public void setSdcardAllSize(long size) {
        this.sdcardAllSize = size;
    }

    public void setTimeConsume(String consume) {
        // Appending the empty string turns a null argument into the text null instead of storing a
        // null reference.
        this.timeConsume = consume + "";
    }

    public String getPerformances() {
        return this.performances;
    }

    public long getSdcardAvalibleSize() {
        return this.sdcardAvalibleSize;
    }

    public String getTimeConsume() {
        return this.timeConsume;
    }

    public void clear() {
        this.performances = "";
        this.sdcardAvalibleSize = 0;
        this.sdcardAllSize = 0;
        this.timeConsume = "";
    }

    /**
     * 输出格式为 Json
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // Drops the final character, the trailing comma of the last entry, to close the array; with
        // no entry (none added yet, or after clear()) the array is empty.
        builder.append("\"" + "performances" + "\":[").append(performances == null || performances.isEmpty() ? "" : performances.substring(0, performances.length() - 1)).append("],");
        builder.append("\"" + "sdcardAvalibleSize" + "\":").append(this.sdcardAvalibleSize).append(",");
        builder.append("\"" + "sdcardAllSize" + "\":").append(this.sdcardAllSize).append(",");
        builder.append("\"" + "timeConsume" + "\":\"").append(this.timeConsume).append("\"");
        builder.append("}");
        return builder.toString();
    }
}
