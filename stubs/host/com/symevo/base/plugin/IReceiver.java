/*
 * Stand-in for the host navigation app's plug-in framework API: the plug-in's BroadcastReceiver
 * as the host sees it. This plug-in registers its own (PluginManager.getPluginReceiver returns null).
 */
package com.symevo.base.plugin;

public interface IReceiver {
}
