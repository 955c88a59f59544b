/*
 * Holds the context the plugin was started with and publishes the most recently built instance
 * through a static getter; the lifecycle callbacks do nothing.
 */
package com.autonavi.plugin.impl;

import android.content.Context;
import android.content.res.Configuration;

import com.symevo.base.plugin.IApplication;

/**
 * 插件的Application
 */
public class SymevoPluginApplication implements IApplication {

	private static SymevoPluginApplication instance = null;
	
	private Context mContext;
	
	public SymevoPluginApplication(Context context){
		mContext = context;
		// Each construction replaces the static instance, so getInstance() returns the last one
		// built, or null before any.
		instance = this;
	}

	public Context getContext() {
		return mContext;
	}

	public Context getApplicationContext(){
		// Returns null when built with a null context, instead of throwing.
		if(mContext == null) return null;
		return mContext.getApplicationContext();
	}

	public static SymevoPluginApplication getInstance(){
		return instance;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreate() {
	}

	public void onLowMemory() {
	}

	public void onTerminate() {
	}

	public void onTrimMemory(int level) {
	}

}
