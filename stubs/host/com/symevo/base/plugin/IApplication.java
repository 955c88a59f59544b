/*
 * Stand-in for the host navigation app's plug-in framework API: the plug-in's Application,
 * driven by the host's own Application callbacks.
 */
package com.symevo.base.plugin;

import android.content.res.Configuration;

public interface IApplication {

    void onCreate();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTerminate();

    void onTrimMemory(int level);
}
