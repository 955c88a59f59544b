package com.autonavi.socolsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.autonavi.socolsdk.log.Logger;

import java.io.File;

public class PackageUtils {
    private final static Logger log = Logger.getLogger("PackageUtils");

    /**
     * Hands the APK at apkPath to the system installer; the user confirms the install there. The
     * callers run on worker threads, so a refused start (no installer, file URI not allowed) is
     * logged instead of thrown.
     */
    public static void install(Context context, String apkPath) {
        log.i("install " + apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            log.e("install failed", e);
        }
    }
}
