package com.autonavi.plugin.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.autonavi.socolsdk.utils.StorageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Readers of /proc, /sys, ActivityManager and StatFs for the performance and base-info reports.
 * A value that cannot be read comes back as null (text), 0 (counters) or -1 (sizes).
 * SystemUtils hands its CPU readers on to this class.
 */
public class PerformanceUtils {
    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String CPU_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

    /**
     * CPU time in clock ticks summed over all cores since boot; idle includes time spent waiting
     * for I/O.
     */
    public static class TotalCPUTime {
        public long total;
        public long idle;
    }

    /**
     * From the first line of /proc/stat ("cpu user nice system idle iowait irq softirq steal ...");
     * null when it cannot be read.
     */
    public static TotalCPUTime getTotalCpuTime() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        String[] fields = line.trim().split("\\s+");
        TotalCPUTime time = new TotalCPUTime();
        // guest time (fields 9 and 10) is already counted in user and nice
        for (int i = 1; i < fields.length && i <= 8; i++) {
            time.total += Long.parseLong(fields[i]);
        }
        time.idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
        return time;
    }

    /**
     * User plus system CPU time of the process in clock ticks, from /proc/<pid>/stat; 0 when it
     * cannot be read.
     */
    public static long getPidCpuTime(int pid) {
        String line = readLine("/proc/" + pid + "/stat");
        if (line == null || line.lastIndexOf(')') < 0) {
            return 0;
        }
        // The name in brackets may hold spaces, so fields are counted after the closing bracket,
        // where field 3 (state) comes first: utime (14) and stime (15) are at 11 and 12.
        String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
        return fields.length > 12 ? Long.parseLong(fields[11]) + Long.parseLong(fields[12]) : 0;
    }

    /**
     * The first thermal zone as the kernel reports it (often millidegrees Celsius, e.g. "45000"),
     * so it stays plain numeric text; null when there is none.
     */
    public static String getCpuTemperature() {
        return readLine("/sys/class/thermal/thermal_zone0/temp");
    }

    /**
     * Total PSS of the process in KB; 0 when the system gives no answer.
     */
    public static long getMemoryPssByPid(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = manager.getProcessMemoryInfo(new int[]{pid});
        return infos == null || infos.length == 0 || infos[0] == null ? 0 : infos[0].getTotalPss();
    }

    /**
     * Memory available to the system in KB, the unit of the PSS values beside it.
     */
    public static long getFreeMemorySize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.availMem / 1024;
    }

    /**
     * Free MB on the storage that holds the plug-in's files; -1 when there is none.
     */
    public static double getSdcardAvalibleSize(Context context) {
        File dir = StorageHelper.getAppStorageDirctory(context);
        return dir == null ? -1 : StorageHelper.getSDFreeSize(dir.getAbsolutePath());
    }

    /**
     * Total MB of the storage that holds the plug-in's files; -1 when there is none.
     */
    public static double getSdcardAllSize(Context context) {
        File dir = StorageHelper.getAppStorageDirctory(context);
        return dir == null ? -1 : StorageHelper.getSDAllSize(dir.getAbsolutePath());
    }

    /**
     * "Processor" line of /proc/cpuinfo (older ARM kernels), else "model name".
     */
    public static String getCpuName() {
        String name = readField(CPU_INFO, "Processor");
        return name != null ? name : readField(CPU_INFO, "model name");
    }

    public static String getHardWare() {
        return readField(CPU_INFO, "Hardware");
    }

    public static String getArchitecture() {
        return readField(CPU_INFO, "CPU architecture");
    }

    /**
     * Counts the cpu0, cpu1, ... entries under /sys/devices/system/cpu, which include cores that
     * are offline now; when that cannot be listed, the cores available to the VM.
     */
    public static int getNumCores() {
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        return cpus == null || cpus.length == 0 ? Runtime.getRuntime().availableProcessors() : cpus.length;
    }

    /**
     * Frequencies of cpu0 in kHz as plain numeric text; null when not readable.
     */
    public static String getCurCpuFreq() {
        return readLine(CPU_FREQ + "scaling_cur_freq");
    }

    public static String getMaxCpuFreq() {
        return readLine(CPU_FREQ + "cpuinfo_max_freq");
    }

    public static String getMinCpuFreq() {
        return readLine(CPU_FREQ + "cpuinfo_min_freq");
    }

    /**
     * "MemTotal" line of /proc/meminfo, e.g. "3882048 kB".
     */
    public static String getMemTotal() {
        return readField("/proc/meminfo", "MemTotal");
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Value of the first "key : value" line whose key matches exactly; null when there is none.
     */
    private static String readField(String path, String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
