/*
 * Holds the service callback given at construction and, on registerApp, passes it to the
 * SettingManager singleton before asking it to register.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;

import com.autonavi.socolsdk.Interface.IServiceCallback;
import com.autonavi.socolsdk.log.Logger;

/**
 * 注册入口: 把服务回调交给配置中心(SettingManager), 再由配置中心向服务端注册
 */
public class SymevoRegister {
    private static final Logger log = Logger.getLogger("SymevoRegister");
    private final IServiceCallback mServiceCallback;

    public SymevoRegister(IServiceCallback callback) {
        mServiceCallback = callback;
    }

    public void registerApp(Context context) {
        log.i("registerApp()");
        SettingManager settingManager = SettingManager.getInstance();
        // The callback is set first so that it is already in place when SettingManager.registerApp
        // runs.
        settingManager.setServiceCallback(mServiceCallback);
        settingManager.registerApp(context);
    }
}
