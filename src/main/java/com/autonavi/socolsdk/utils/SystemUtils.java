/*
 * Forwards each CPU query unchanged to PerformanceUtils, so the start-up log and the performance
 * reports read the same sources and get the same null or fallback values.
 */
package com.autonavi.socolsdk.utils;

import com.autonavi.plugin.performance.PerformanceUtils;

/**
 * CPU facts for the start-up log; the readers live in PerformanceUtils.
 */
public class SystemUtils {

    public static String getCurCpuFreq() {
        return PerformanceUtils.getCurCpuFreq();
    }

    public static String getMaxCpuFreq() {
        return PerformanceUtils.getMaxCpuFreq();
    }

    public static String getMinCpuFreq() {
        return PerformanceUtils.getMinCpuFreq();
    }

    public static String getCpuName() {
        return PerformanceUtils.getCpuName();
    }

    public static int getNumCores() {
        // Because the count comes from the cpuN entries, it can exceed the cores currently online.
        return PerformanceUtils.getNumCores();
    }
}
