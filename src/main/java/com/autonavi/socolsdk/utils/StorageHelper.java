package com.autonavi.socolsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageHelper {

    /**
     * The Documents root: <external storage>/Android/data/<package>/files/Documents (on a device
     * /sdcard/..., the app's external files "Documents" folder), where logs and upload zips go and
     * the folder CleanPath and CleanFile name. Built from the storage root the engine is given.
     */
    public static File getAppStorageDirctory(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files/" + Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * Root of the first mounted removable card, e.g. "/storage/1234-ABCD"; null when there is none.
     */
    public static String getOutCardPath(Context context) {
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int end = path.indexOf("/Android/data/");
                return end > 0 ? path.substring(0, end) : path;
            }
        }
        return null;
    }

    /**
     * Root of the primary external storage; null when it is not mounted.
     */
    public static String getSdStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * MB free for apps on the volume holding path; -1 when it cannot be read.
     */
    public static double getSDFreeSize(String path) {
        try {
            return new StatFs(path).getAvailableBytes() / 1024.0 / 1024.0;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * MB in all on the volume holding path; -1 when it cannot be read.
     */
    public static double getSDAllSize(String path) {
        try {
            return new StatFs(path).getTotalBytes() / 1024.0 / 1024.0;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
