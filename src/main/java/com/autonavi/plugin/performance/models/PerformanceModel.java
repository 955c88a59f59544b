/*
 * Records one sample of memory (pss, totalPSS), CPU, temperature and service state at a time
 * value, and renders it as a JSON object. toString ends with a comma after the closing brace. That
 * is the same trailing separator PerformanceExtModel.toString drops from the end of its
 * performances text, so results can be joined one after another through addPerformance into that
 * array.
 */
package com.autonavi.plugin.performance.models;

public class PerformanceModel {
    private long time;
    private long pss;
    private long totalPSS;
    private long cpu;
    private long totalCPU;
    /**
     * Stored as a String but written without quotes in toString. It must hold numeric text, or be
     * null (which prints as bare null), for the output to parse.
     */
    private String temperature;
    private String serviceState;

    public void setTime(long time) {
        this.time = time;
    }

    public void setPss(long pss) {
        this.pss = pss;
    }

    public void setTotalPss(long totalPss) {
        this.totalPSS = totalPss;
    }

    public void setCpu(long cpu) {
        this.cpu = cpu;
    }

    public void setTotalCPU(long cpu) {
        this.totalCPU = cpu;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setServiceState(String state) {
        this.serviceState = state;
    }

    public long getTime() {
        return this.time;
    }

    public long getPss() {
        return this.pss;
    }

    public long getTotalPss() {
        return this.totalPSS;
    }

    public long getCpu() {
        return this.cpu;
    }

    public long getTotalCPU() {
        return this.totalCPU;
    }

    public String getTemperature() {
        return this.temperature;
    }

    public String getServiceState() {
        return this.serviceState;
    }

    /**
     * 输出格式为 Json
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"" + "time" + "\":").append(this.time).append(",");
        builder.append("\"" + "serviceState" + "\":\"").append(this.serviceState).append("\",");
        builder.append("\"" + "pss" + "\":").append(this.pss).append(",");
        builder.append("\"" + "totalPSS" + "\":").append(this.totalPSS).append(",");
        builder.append("\"" + "cpu" + "\":").append(this.cpu).append(",");
        builder.append("\"" + "totalCPU" + "\":").append(this.totalCPU).append(",");
        builder.append("\"" + "temperature" + "\":").append(this.temperature);
        builder.append("},");
        return builder.toString();
    }
}
