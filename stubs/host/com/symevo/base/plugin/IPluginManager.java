/*
 * Stand-in for the host navigation app's plug-in framework API: the entry point that the
 * host's plug-in loader creates and calls. The host hands this interface in; it is not rebuilt.
 */
package com.symevo.base.plugin;

import android.content.Context;
import android.os.IBinder;

public interface IPluginManager {

    void init(Context context);

    IApplication getPluginApplication();

    IService getPluginService();

    IActivity getPluginActivity();

    IReceiver getPluginReceiver();

    IBinder getSymevoBinder();
}
