/*
 * Stand-in for the host navigation app's plug-in installer paths. The host's installer keeps the
 * installed plug-in, its version file ("name@number") and the downloaded update under the app's
 * own folders; here they are files under the context's files folder.
 */
package com.symevo.install;

import android.content.Context;

import java.io.File;

public class SymevoPath {

    private static File pluginDir(Context context) {
        File dir = new File(context.getFilesDir(), "symevo_plugin");
        dir.mkdirs();
        return dir;
    }

    public static File getVersionFile(Context context) {
        return new File(pluginDir(context), "version");
    }

    public static File getInstalledApk(Context context) {
        return new File(pluginDir(context), "plugin.apk");
    }

    public static File getUpdateFile(Context context) {
        return new File(pluginDir(context), "update.apk");
    }
}
