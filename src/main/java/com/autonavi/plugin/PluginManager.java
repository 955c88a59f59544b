/*
 * Sets up the plugin's runtime pieces and gives static access to them. init() must run first. It
 * creates the application wrapper, whose constructor publishes the static SymevoPluginApplication
 * instance that the context getters, the broadcast receiver and the binder all read. It then
 * creates the service, the receiver and the binder, and only then stores this object as the
 * singleton before starting TrafficController. getPluginVersion reads a version number from a
 * file, and reboot runs a caller's task, updates the traffic model and ends the process after a
 * delay.
 */
package com.autonavi.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.plugin.impl.SymevoPluginBinder;
import com.autonavi.plugin.impl.SymevoPluginReceiver;
import com.autonavi.plugin.impl.SymevoPluginService;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.IOUtil;
import com.symevo.base.plugin.IActivity;
import com.symevo.base.plugin.IApplication;
import com.symevo.base.plugin.IPluginManager;
import com.symevo.base.plugin.IReceiver;
import com.symevo.install.SymevoPath;

import java.io.File;
import java.io.FileInputStream;

public class PluginManager implements IPluginManager {

    private static final String TAG = "Socol插件PluginManager";

    private IApplication mApplication;
    private SymevoPluginService mService;

    /**
     * Stays null until init() reaches its assignment, so if any earlier step in init() throws,
     * getInstance() keeps returning null.
     */
    private static PluginManager instance = null;
    private SymevoPluginBinder mSymevoBinder;

    private PluginManager() {
    }

    public void init(Context context) {
        android.util.Log.i(TAG, "PluginManager#init() 执行");
        android.util.Log.i(TAG, "context = " + context);

        // Must come first: the constructor stores the static SymevoPluginApplication instance,
        // which the receiver's onReceive and the static context getters below read.
        mApplication = new SymevoPluginApplication(context);
        mApplication.onCreate();

        mService = new SymevoPluginService();
        mService.onCreate();

        registerBroadcastReceiver(context);

        mSymevoBinder = new SymevoPluginBinder(context);

        // Assigned after the service, receiver and binder exist, so a non-null getInstance()
        // implies those fields are set.
        instance = this;

        TrafficController.init(context);

        android.util.Log.i(TAG, "PluginManager#init() 结束");
    }

    /**
     * 获取插件的Application,如果插件本体还没初始化好,则返回null
     *
     * @return 返回插件的Application对象
     */
    public IApplication getPluginApplication() {
        return mApplication;
    }

    /**
     * 获取插件的Service
     *
     * @return 返回插件的Service对象
     */
    @Override
    public SymevoPluginService getPluginService() {
        return mService;
    }

    /**
     * No plugin activity is provided, so callers always get null here.
     */
    public IActivity getPluginActivity() {
        return null;
    }

    /**
     * No receiver object is handed out here; the real receiver is created privately in
     * registerBroadcastReceiver.
     */
    public IReceiver getPluginReceiver() {
        return null;
    }

    @Override
    public SymevoPluginBinder getSymevoBinder() {
        return mSymevoBinder;
    }

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * 改成ApplicationContext即可
     */
    @Deprecated
    public static Context getPluginContext() {
        // Requires init() to have run; before that SymevoPluginApplication.getInstance() is null.
        return SymevoPluginApplication.getInstance().getContext();
    }

    public static Context getApplicationContext() {
        return SymevoPluginApplication.getInstance().getApplicationContext();
    }

    /**
     * @return 插件的版本号
     */
    public static int getPluginVersion() {
        // Returns the number after the single '@' in the version file, e.g. content "x@12" splits
        // into ["x","12"] and gives 12. A missing file, empty content, any part count other than
        // two, or a parse failure all leave -1.
        FileInputStream fis = null;
        String content;
        String[] parts;
        int version = -1;
        try {
            File file = SymevoPath.getVersionFile(getApplicationContext());
            if (file != null) {
                fis = new FileInputStream(file);
                content = IOUtil.readStr(fis);
                if (!TextUtils.isEmpty(content)) {
                    parts = content.split("@");
                    if (parts.length == 2) {
                        version = Integer.valueOf(parts[1]);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including parse failures, so the stream opened above is not left
            // open.
            IOUtil.closeQuietly(fis);
        }
        return version;
    }

    /**
     * Returns as soon as the kill thread is started; the caller's runnable runs first on the
     * calling thread, with its exceptions logged and swallowed so the traffic update and shutdown
     * still happen.
     */
    public static void reboot(Runnable runnable) {
        if (runnable != null) {
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TrafficController.getLatestTrafficModel();
        TrafficController.updateCurrentTrafficModel(SymevoPluginApplication.getInstance().getContext(), true);
        Runnable restartStart = new Runnable() {

            @Override
            public void run() {
                try {
                    // The five-second wait gives the traffic update above time to take effect; an
                    // interrupt only shortens the wait, since the kill still follows.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        Thread restarter = new Thread(restartStart);
        restarter.start();
    }

    //初始化广播接收器
    private void registerBroadcastReceiver(Context context) {
        android.util.Log.i(TAG, "即将注册广播接收器");
        // The media actions get their own filter because they carry a file: URI, and a filter with
        // a data scheme matches only intents that have data. Putting them here would stop
        // data-less actions such as TIME_TICK from matching.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.symevo.action.ALARM");
        filter.addAction("com.symevo.action.START");
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("com.symevo.intent.action.TIME_STAMP");
        filter.addAction("android.symevo.action.PLUGIN_UPDATE");
        filter.addAction("ime.service.intent.action.ACTION_ENTER_SAFEGUARD_MODE");
        filter.addAction("ime.service.intent.action.ACTION_EXIT_SAFEGUARD_MODE");
        IntentFilter filterSD = new IntentFilter();
        filterSD.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filterSD.addAction(Intent.ACTION_MEDIA_EJECT);
        filterSD.addDataScheme("file");
        // One receiver instance serves both filters, so its onReceive sees every action listed
        // above.
        SymevoPluginReceiver receiver = new SymevoPluginReceiver();
        context.registerReceiver(receiver, filter);
        context.registerReceiver(receiver, filterSD);
    }

}
