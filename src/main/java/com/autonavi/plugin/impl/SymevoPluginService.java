/*
 * Plugin-side service whose lifecycle the host drives through the IService callbacks.
 * onStartCommand acts only on the com.symevo.action.Test action. For the TYPE Time_Tick it runs a
 * background job that refreshes traffic, the native time tick and settings, and may start
 * performance sampling. onBind hands out the binder held by PluginManager, and sendMessageToAuto
 * broadcasts to that binder's callback list. onUnbind kills the whole process, and onDestroy
 * unregisters GPS and destroys the native Symevo instance.
 */
package com.autonavi.plugin.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.performance.PerformanceManager;
import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.SymevoLocationManager;
import com.autonavi.socolsdk.business.TrafficManager;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.symevo.base.plugin.IService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymevoPluginService implements IService {
	private static final Logger log = Logger.getLogger(SymevoPluginService.class.getSimpleName());
	private static final String TAG = SymevoPluginService.class.getSimpleName();

	@Override
	public void onCreate() {
		Log.i(TAG, "插件的Service#onCreate()执行!进程PID:" + android.os.Process.myPid());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every exit path returns START_NOT_STICKY. A null intent, a null action or any other
		// action ends the call before any work is done.
		if (intent == null) {
			return Service.START_NOT_STICKY;
		}
		String action = intent.getAction();
		if (action == null) {
			return Service.START_NOT_STICKY;
		}
		// 不认识的action
		if (!action.equals("com.symevo.action.Test")) {
			return Service.START_NOT_STICKY;
		}

		// 调用被测服务暴露的intent服务接口
		String type = intent.getStringExtra("TYPE");
		// Only Time_Tick triggers work. Any other TYPE value falls to the default branch and is
		// ignored.
		switch (type) {
		case "Time_Tick":
			handleTimeTick();
			break;
		default:
			break;
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// GPS is released before the native instance is destroyed. The context comes from the
		// plugin application singleton because this class has no Context of its own.
		SymevoLocationManager.getInstance(getApplicationContext()).unRegisterGPS();
		destroyNative();
		log.i("onDestroy");
	}
	
	@Override
	public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return PluginManager.getInstance().getSymevoBinder();
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.i("onUnbind");
    	Log.i(TAG, "收到unbind,即将杀掉当前进程。当前进程编号:" + android.os.Process.myPid());
        // Ends the current process, so any sampling or upload threads started by this service stop
        // along with it.
        android.os.Process.killProcess(android.os.Process.myPid());
        return false;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

    public void sendMessageToAuto(String msg) {
        RemoteCallbackList<ISocolAidlCallback> remoteCallbackList = PluginManager.getInstance().getSymevoBinder().getCallbackList();
        // beginBroadcast returns the count of registered callbacks. Each callback gets a JSON
        // string with type message and msg as contain. An exception from one callback is printed
        // and the loop moves on to the next.
        int len = remoteCallbackList.beginBroadcast();
        for (int i = 0; i < len; i++) {
            try {
                remoteCallbackList.getBroadcastItem(i).extraInterface("{\"type\":\"message\", \"contain\":\"" + msg + "\"}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Must always pair with beginBroadcast.
        remoteCallbackList.finishBroadcast();
    }

    private Context getApplicationContext() {
        return SymevoPluginApplication.getInstance().getApplicationContext();
    }

	private void destroyNative() {
		Symevo.getInstance().destroy();
	}

	private void handleTimeTick() {
		log.i("handleTimeTick()");
		// A new thread per tick lets the caller return at once. Ticks can overlap if a job is
		// still running, so startPerformanceListen relies on its own isRunning guard.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TrafficManager.getInstance().handleTraffic();
				Symevo.getInstance().notifyTimeTick();
				com.autonavi.socolsdk.business.SettingManager.getInstance().notifyAppSettingOnCurrentThread();

				// Sampling is considered only when a heartbeat parameter is stored. The returned
				// type indexes the nine-slot native state array: type 3 starts sampling only if
				// states[3] is SERVICE_RUNNING, and type 0 (none) always starts it. A running pass
				// or a parse failure yields index 8, the last slot.
				if (!LocalConfig.getPerformanceParam(SymevoPluginApplication.getInstance().getContext()).isEmpty()) {
					int serviceState = PerformanceManager.getInstance().getHeartBeatResponseServiceType();
					int[] serviceStates = PerformanceManager.getInstance().getNativeServiceState();

					if (serviceStates[serviceState] == PerformanceManager.SERVICE_RUNNING || (serviceState == PerformanceManager.SERVICE_STATE_NONE)) {
						PerformanceManager.getInstance().startPerformanceListen();
					}
				}
				log.i("处理完TimeTick");
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Builds a matchResult array with one unfiltered window running from two minutes to thirty
	 * seconds before now. For example, now = 1,000,000 ms gives beginTime 880,000 and endTime
	 * 970,000. The JSON goes to inputSymevoTask. A null binder skips the call, and JSON or remote
	 * errors are only logged.
	 */
	private void inputSymevoTestTask() {
		JSONObject symevoTask = new JSONObject();
		
		try {
			long currentTime = System.currentTimeMillis();
			JSONObject task = new JSONObject();
			JSONArray taskArray = new JSONArray();
			task.put("beginTime", currentTime-120000);
			task.put("endTime", currentTime-30000);
			task.put("filter", false);
			taskArray.put(task);
			
			symevoTask.put("matchResult", taskArray);
			
			String jsonString = symevoTask.toString();

			ISocolAidlInterface symevoBinder = PluginManager.getInstance().getSymevoBinder();
			if (symevoBinder != null) {
				try {
					symevoBinder.inputSymevoTask(jsonString);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.i("inputSymevoTask", e.getMessage());
		}
	}
}
