/*
 * Stand-in for the host navigation app's plug-in framework API: the plug-in's Activity. This
 * plug-in has none (PluginManager.getPluginActivity returns null).
 */
package com.symevo.base.plugin;

public interface IActivity {
}
