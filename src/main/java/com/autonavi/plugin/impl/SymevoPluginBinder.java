/*
 * Implements the AIDL interface through which the host app calls into the plugin. registerPhone
 * acts only on a first startup as decided by StartUpController. It fills SymevoPhoneInfo and
 * starts app registration with a SettingCallback, which dataTransmission later forwards frame data
 * to. extraInterface stores host details in LocalConfig or passes other commands to
 * ExtraInterfaceHandle. Host callbacks are kept in a RemoteCallbackList and the data interface in
 * a field, both exposed through getters; several calls only log.
 */
package com.autonavi.plugin.impl;

import android.content.Context;
import android.net.TrafficStats;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.socol.IDataInterface;
import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlInterface;
import com.autonavi.socol.ISocolAidlStartSocolCallback;
import com.autonavi.socolsdk.PluginChannelInfo;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.SettingCallback;
import com.autonavi.socolsdk.business.SymevoPopupManager;
import com.autonavi.socolsdk.business.SymevoRegister;
import com.autonavi.socolsdk.business.StartUpController;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.NetUtils;
import com.autonavi.socolsdk.utils.ToolUtils;

import org.json.JSONObject;

public class SymevoPluginBinder extends ISocolAidlInterface.Stub{

	private final String TAG = "SymevoPluginBinder";
	private Context mContext;
	/**
	 * RemoteCallbackList drops callbacks whose remote process dies, and iterating it must be
	 * bracketed by beginBroadcast and finishBroadcast, as test() does.
	 */
	private RemoteCallbackList<ISocolAidlCallback> callbackList = new RemoteCallbackList<>();

	private IDataInterface mIDataInterface = null;
	/**
	 * Null until registerPhone reaches its final step; dataTransmission ignores calls until then.
	 */
	private SettingCallback mSettingCallback = null;
	private static final Logger log = Logger.getLogger("SymevoPluginBinder");

	public SymevoPluginBinder(Context context){
		mContext = context;
	}

	public void registerPhone(String uuid, String channelId) {
		// The start-up check is read before the count is increased, and the increase happens on
		// every call, including those that return early below.
		boolean isFirst = StartUpController.needStartUp(mContext);
		StartUpController.increaseStartUpCount(mContext);

		if(!isFirst) {
			return;
		}

		Log.i(TAG, "SymevoPluginBinder#registerPhone() 当前进程 = "+ android.os.Process.myPid());
		Log.i(TAG, "SymevoPluginBinder#registerPhone() 当前线程 = "+ Thread.currentThread().getName());
		// getCallingPid is the Binder caller's process id, which identifies which process asked
		// for registration.
		log.i("registerPhone()被调用,uuid:"+uuid+",channelID:"+channelId+",callingPid:"+getCallingPid());

		// The popup manager can veto registration, in which case no phone info is stored.
		if(SymevoPopupManager.getInstance().isNeedSymevoRegisterPhoneClose()) {
			return;
		}
		/**
		 * 设置手机信息
		 * */
		SymevoPhoneInfo.setUuid(uuid);
		// For these two platform types, the stored channel id comes from PluginChannelInfo rather
		// than from the argument.
		if(PluginChannelInfo.getCurrentPlatformType() == PluginChannelInfo.PlatformType.DaZhong ||
				PluginChannelInfo.getCurrentPlatformType() == PluginChannelInfo.PlatformType.T3) {
			//大众Auto传递的channelID值并不按照规范，直接把城市名称传递了过来
			SymevoPhoneInfo.setChannelId(PluginChannelInfo.getChannelId());
			SymevoPhoneInfo.setCity(channelId);
		}else {
			SymevoPhoneInfo.setChannelId(channelId);
		}
		// Needs PluginManager.init() to have created the application wrapper, otherwise
		// getInstance() is null.
		Context appContext = SymevoPluginApplication.getInstance().getContext();
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		SymevoPhoneInfo.setImei(tm.getDeviceId());

		// Checks the stored values, not the arguments, so for the two platform types above the
		// channel id tested is the one from PluginChannelInfo.
		boolean isUuidNull = TextUtils.isEmpty(SymevoPhoneInfo.getUuid());
		boolean isChannelIDNull = TextUtils.isEmpty(SymevoPhoneInfo.getChannelId());

		if(isUuidNull || isChannelIDNull) {
			return;
		}

		int net = NetUtils.getAPNType(appContext);
		Symevo.getInstance().setNetStatus(net);
		// Replaces any earlier callback; dataTransmission forwards to whichever was created last.
		mSettingCallback = new SettingCallback();
		new SymevoRegister(mSettingCallback).registerApp(mContext);
	}

	public void logon(String channelId, String apiKey, String userId) {
		Log.i(TAG, "插件的Binder得到执行");
	}

	public void logout() {
		Log.i(TAG, "logout得到执行");
	}

	public void notifyBusy() {
		Log.i(TAG, "notifyBusy得到执行");

	}

	public void notifyBusyEnd() {
		Log.i(TAG, "notifyBusyEnd得到执行");

	}

	@Override
	public void inputSymevoTask(String message) {
		log.i("inputSymevoTask:"+message);
		SymevoPopupManager.getInstance().symevoInputTaskCheckPopupState(message);
	}

	public void registerCallback(ISocolAidlCallback callback) {
		log.i("socolsdk registerCallback:"+callback.toString());
		// Registering the same callback again keeps a single entry, so it is still called only
		// once per broadcast.
		callbackList.register(callback);
	}

	public void unregisterCallback(ISocolAidlCallback callback) {
		log.i("unregisterCallback");
		if (callback != null) {
			callbackList.unregister(callback);
		}
	}

	/**
	 * Only payloads with a "code" key act. For example,
	 * {"code":"AutoBaseInfo","info":{"versionName":"x"}} stores "x" under "autoVersion", and each
	 * of the five info keys is optional. Any other code hands the raw string to
	 * ExtraInterfaceHandle, which parses it again.
	 */
	public void extraInterface(String extra) {
		Log.i(TAG, "Socol收到Auto发来的消息:"+extra);
		try {
			JSONObject dataJSON = ToolUtils.getJSONObject(extra);
			if(dataJSON == null) {
				log.i("extraInterface jsonObj 解析异常");
				return;
			}
			if(dataJSON.has("code")) {
				String cmd = dataJSON.getString("code");
				Log.i(TAG, "Socol收到Auto发来的消息 code:"+cmd);
				if(cmd.equals("AutoBaseInfo")) {
					// getJSONObject throws JSONException when "info" is missing or not an object,
					// and that ends in the catch below.
					JSONObject info = dataJSON.getJSONObject("info");
					if(info != null) {
						if(info.has("adiu")) {
							LocalConfig.setAutoAdiu(mContext,info.getString("adiu"));
						}
						if(info.has("deviceIdType")) {
							LocalConfig.setAutoDeviceIdType(mContext,info.getString("deviceIdType"));
						}
						if(info.has("versionName")) {
							LocalConfig.setNativeConfig(mContext,"autoVersion",info.getString("versionName"));
						}
						if(info.has("withAR")) {
							LocalConfig.setNativeConfig(mContext,"withAR",info.getString("withAR"));
						}
						if(info.has("ARVersion")) {
							LocalConfig.setNativeConfig(mContext,"ARVersion",info.getString("ARVersion"));
						}
					} else {
						log.i("extraInterface json info解析异常");
					}
				} else {
					ExtraInterfaceHandle extraInterfaceHandle = new ExtraInterfaceHandle();
					extraInterfaceHandle.handleMessage(extra);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "error");
		}
	}

	public void onUploadPictureRequestResult(int code, int notifySum) throws RemoteException {
		log.i("获取到auto传来的用户行为参数");
		// Code, denial count and current time are stored before the code is checked, so unknown
		// codes are recorded too. Going by the logs, 1 means always allowed, 2 means denied with
		// notifySum as the running denial count, and 3 means allowed once.
		SymevoPopupManager.getInstance().setUploadPictureCode(mContext, code);
		SymevoPopupManager.getInstance().setUploadPictureCount(mContext, notifySum);
		SymevoPopupManager.getInstance().setUploadPictureLostTime(mContext, System.currentTimeMillis());
		switch (code) {
			case 1:
				log.i("Auto一直允许上传图片");
				break;
			case 2:
				log.i("Auto不允许上传图片, 选择不允许的次数累计:"+notifySum);
				break;
			case 3:
				log.i("Auto允许这一次上传图片");
				break;
			default:
				log.w("Auto返回的Code值不在{总是允许、仅本次、不允许}集合内");
				break;
		}
		// Runs for every code, including ones outside 1 to 3.
		SymevoPopupManager.getInstance().inTaskPopUpCallBack();
	}

	public void setDataInterface(IDataInterface dInterface) throws RemoteException {
		log.i("symevo setDataInterface:"+dInterface.toString());
		// The last interface set wins; getDataInterface returns null until this is called.
		mIDataInterface = dInterface;
	}

	public void dataTransmission(int offset, int length, int rotate, int width, int height) throws RemoteException {
		// Frame data that arrives before registerPhone has created the callback is dropped with a
		// log line.
		if(mSettingCallback == null) {
			log.i("mSettingCallback == ");
			return;
		}
		mSettingCallback.dataTransmission(offset, length, rotate, width, height);
	}

	public int getSymevoVersion() throws RemoteException {
		// Gives -1 when the version file is missing or unreadable.
		return PluginManager.getPluginVersion();
	}

	/**
	 * 插件内不支持此调用
	 * */
	public void startSymevo(ISocolAidlStartSocolCallback callback) {
		Log.e(TAG, "Don't Call This Method!");
		throw new RuntimeException("Don't call startSymevo() in the instance of SymevoPluginBinder");
	}

	private void test(String url) {
		// beginBroadcast returns the number of live callbacks; finishBroadcast must follow, or the
		// next beginBroadcast fails.
		int length = callbackList.beginBroadcast();
		for(int i = 0; i < length; i++) {
			try {
				callbackList.getBroadcastItem(i).extraInterface("你好啊,我的Auto!"+url);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbackList.finishBroadcast();
	}

    private void interceptTest(String url) {
        Symevo.getInstance().testInterceptPhoto("Intercept", 0);
    }

    private void trafficTest() {
        long RX = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long TX = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        // The system figure counts every byte for this uid since boot, so the logged difference
        // from Symevo's own total includes traffic the SDK does not tally.
        long totle = RX+TX;
        Log.i("SymevoPluginBinder", "系统统计的流量消耗为:"+totle+", rx:"+RX+" tx:"+TX);
        long ourTraffic = Symevo.getInstance().getTrafficTotal();
        Log.i("SymevoPluginBinder", "自己统计的流量消耗为:"+ourTraffic);
        Log.i("SymevoPluginBinder", "流量统计的差值为:"+(totle-ourTraffic));
    }

    private void postJsonTest(String url, String header, String params, String body) {
        log.i("url = "+url);
        log.i("header = "+header);
        log.i("params = "+params);
        log.i("body = "+body);
        // Logs the raw response from Symevo's POST without parsing it.
        String result = Symevo.getInstance().postHttpRequest(url,header,params,body);
        log.i("POST_JSON_TEST = " + result);
    }

	public RemoteCallbackList<ISocolAidlCallback> getCallbackList() {
		return callbackList;
	}

	public IDataInterface getDataInterface() {
		return mIDataInterface;
	}
}
