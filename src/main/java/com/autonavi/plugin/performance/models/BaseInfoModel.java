/*
 * Holds a device and CPU description that callers fill through setters and then turn into one JSON
 * object with toString. Nothing reads the values back, so toString is the only way out. Its key
 * order differs from the field order: os_version comes right after the two device fields.
 */
package com.autonavi.plugin.performance.models;

public class BaseInfoModel {
    private String device_name;
    private String device_company;

    private String cpu_name;
    private String cpu_hardware;
    private String cpu_architecture;
    private String cpu_abi;
    /**
     * Being an int, cpu_num defaults to 0 when setCpuNum is never called, so it still serializes
     * as 0 rather than as null.
     */
    private int cpu_num;
    private String cpu_max_freq;
    private String cpu_min_freq;

    private String os_version;
    private String mem_total;

    public void setDeviceName(String name) {
        this.device_name = name;
    }

    public void setDeviceCompany(String company) {
        this.device_company = company;
    }

    public void setCpuName(String cpu) {
        this.cpu_name = cpu;
    }

    public void setCpuHardware(String cpu_hardware) {
        this.cpu_hardware = cpu_hardware;
    }

    public void setCpuArchitecture(String architecture) {
        this.cpu_architecture = architecture;
    }

    public void setCpuAbi(String abi) {
        this.cpu_abi = abi;
    }

    public void setCpuNum(int num) {
        this.cpu_num = num;
    }

    public void setCpuMaxFreq(String f) {
        this.cpu_max_freq = f;
    }

    public void setCpuMinFreq(String f) {
        this.cpu_min_freq = f;
    }

    public void setOsVersion(String version) {
        this.os_version = version;
    }

    public void setMemTotal(String total) {
        this.mem_total = total;
    }

    /**
     * 输出格式为 Json
     */
    @Override
    public String toString() {
        // The object is built by plain concatenation. Each String field is wrapped in quotes as
        // given, and an unset field prints as the text null inside the quotes, for example
        // "cpu_abi":"null".
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"" + "device_name" + "\":\"").append(this.device_name).append("\",");
        builder.append("\"" + "device_company" + "\":\"").append(this.device_company).append("\",");
        builder.append("\"" + "os_version" + "\":\"").append(this.os_version).append("\",");
        builder.append("\"" + "cpu_name" + "\":\"").append(this.cpu_name).append("\",");
        builder.append("\"" + "cpu_hardware" + "\":\"").append(this.cpu_hardware).append("\",");
        builder.append("\"" + "cpu_architecture" + "\":\"").append(this.cpu_architecture).append("\",");
        builder.append("\"" + "cpu_abi" + "\":\"").append(this.cpu_abi).append("\",");
        // cpu_num, cpu_max_freq and cpu_min_freq are written without quotes. The two frequency
        // strings must therefore already hold numeric text for the result to parse as JSON, and an
        // unset frequency prints the bare literal null.
        builder.append("\"" + "cpu_num" + "\":").append(this.cpu_num).append(",");
        builder.append("\"" + "cpu_max_freq" + "\":").append(this.cpu_max_freq).append(",");
        builder.append("\"" + "cpu_min_freq" + "\":").append(this.cpu_min_freq).append(",");
        builder.append("\"" + "mem_total" + "\":\"").append(this.mem_total).append("\"");
        builder.append("}");
        return builder.toString();
    }
}
