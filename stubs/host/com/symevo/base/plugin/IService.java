/*
 * Stand-in for the host navigation app's plug-in framework API: the plug-in's Service, driven
 * by the host's own Service, which forwards its lifecycle calls.
 */
package com.symevo.base.plugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public interface IService {

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();

    void onTrimMemory(int level);

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    IBinder onBind(Intent intent);

    void onRebind(Intent intent);

    boolean onUnbind(Intent intent);

    void onTaskRemoved(Intent rootIntent);
}
