/*
 * Reacts to the broadcasts registered by PluginManager. Network actions are handled first and
 * regardless of registration: the current APN type is compared with a static last value and pushed
 * to Symevo and TrafficManager only when it changes. Other actions are ignored until
 * SymevoPhoneInfo.isRegistered is set. After that, a media mount or eject notifies the SDK, and
 * each time tick starts a service in this app's package.
 */
package com.autonavi.plugin.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.TrafficManager;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.NetUtils;

/**
 * Socol需要关注的系统级Broadcast
 *
 */
public class SymevoPluginReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.getLogger("SymevoPluginReceiver");
    /**
     * Static, so the last type is shared by every receiver instance and kept for the life of the
     * process. The -1 start makes the first network broadcast push a type unless getAPNType itself
     * returns -1.
     */
    private static int NET_TYPE = -1;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            log.w("收到一个广播,intent == null");
            return;
        }
        String action = intent.getAction();
        if(action == null) return;
        boolean netChange = false;
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            netChange = true;
        }else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            netChange = true;
        }else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            netChange = true;
        }
        if(netChange){
            int apnType = NetUtils.getAPNType(SymevoPluginApplication.getInstance().getContext());
            if(apnType!=NET_TYPE){
                NET_TYPE = apnType;
                updateNetworkTypeToNative();
            }
            // Network actions return here even when the type is unchanged, so they never reach the
            // registration check.
            return;
        }
        if(!SymevoPhoneInfo.isRegistered){
            log.w("收到广播"+action+",但是并没有初始化Native,不执行。");
            return;
        }
        // Any other registered action, such as TIME_SET or the custom ones, matches neither branch
        // and is ignored.
        if(action.equals(Intent.ACTION_MEDIA_EJECT)||action.equals(Intent.ACTION_MEDIA_MOUNTED)){
            log.i("收到广播："+action);
            Symevo.getInstance().notifySdCardMounted();
        }else if(action.equals(Intent.ACTION_TIME_TICK)){
            Intent it = new Intent("com.symevo.action.Test");
            // Setting the package makes the service intent explicit, which startService requires
            // on Android 5.0 and later.
            it.setPackage(PluginManager.getApplicationContext().getPackageName());
            it.putExtra("TYPE", "Time_Tick");
            PluginManager.getApplicationContext().startService(it);
            log.i("Receiver 收到 Time Tick");

        }
    }

    private void updateNetworkTypeToNative() {
        Symevo.getInstance().setNetStatus(NET_TYPE);
        TrafficManager.getInstance().notifyNetChanged(NET_TYPE);
    }

}
