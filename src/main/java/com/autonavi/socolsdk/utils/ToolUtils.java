/*
 * Static helpers that collect device and SIM details, look up installed and running apps, parse
 * JSON, work out sunrise and sunset hours for a photo-capture window, and keep the ICCID and a
 * token in the private preferences file "SharedPreferences". Device details come from
 * TelephonyManager, from system properties read by reflection, and from a shell command run
 * through callCmd. isTakePhotoTimer combines calculateCalendar with two calls to
 * getSunDownOrUpTimeFromLatAndLng. The token and AR helpers take their Context from
 * SymevoPluginApplication, so that application must be set up before they are called.
 */
package com.autonavi.socolsdk.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

public class ToolUtils {
	private static final Logger log = Logger.getLogger(ToolUtils.class
			.getSimpleName());

	private static final String IMEI_PREFIX = "AND";
	private static final String KEY_TUID = "device_tuid";
	private static final int MaxValue = 50;

	/**
	 * Calls android.os.SystemProperties.get(String) by reflection. Any failure, such as the class
	 * or method being unavailable, is printed and gives null, so callers test the result with
	 * TextUtils.isEmpty.
	 */
	private static String getSystemPropertiesByKey(String key) {
		String values = null;
		try {
			Class<?> emulatorPropClass = Class.forName("android.os.SystemProperties");
			Method method = emulatorPropClass.getMethod("get",new Class[]{String.class});
			Object propValue = method.invoke(null, new Object[]{key});
			values = (String)propValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	private static String getYunOSDeviceType() {
		return getSystemPropertiesByKey("ro.yunos.model");
	}

	private static String getPuFangDaDeviceType() {
		return getSystemPropertiesByKey("ro.product.fw_ver");
	}
	private static String getBydDeviceType() {
		return getSystemPropertiesByKey("ro.vehicle.type");
	}	
	/**
	 * 获取设备型号
	 */

	public static String getDeviceType() {
		// Picks the first matching case. One specific channel with a known city gets the city
		// prefixed to Build.DISPLAY. No channel gives plain Build.DISPLAY. A non-empty YunOS model
		// wins unless the channel starts with "C080100020". Otherwise Build.DISPLAY gets "_" plus
		// fw_ver, or else "_byd" plus the vehicle type: for example DISPLAY "X1", no fw_ver and
		// vehicle type "T" give "X1_bydT".
		String deviceType = "";
		String mChannelId = SymevoPhoneInfo.getChannelId();
		if ("C10010038001".equals(mChannelId)&&!TextUtils.isEmpty(SymevoPhoneInfo.getCity())) { // 上传城市信息
			deviceType = SymevoPhoneInfo.getCity() + Build.DISPLAY;
		}else if (TextUtils.isEmpty(mChannelId)) {
			deviceType = Build.DISPLAY;
		}
		else if (!TextUtils.isEmpty(getYunOSDeviceType())&&!mChannelId.startsWith("C080100020")) {
			deviceType = getYunOSDeviceType();
		} else {

			deviceType = Build.DISPLAY;

			String puFangDaDeviceType = getPuFangDaDeviceType();
			if (!TextUtils.isEmpty(puFangDaDeviceType)) {
				deviceType = deviceType + "_" + puFangDaDeviceType;
			} else {
				String bydfm=getBydDeviceType();
				if (!TextUtils.isEmpty(bydfm))
				{
					deviceType=deviceType+"_byd"+bydfm;
				}
			}
		}
		return deviceType;
	}
	
	public static String getIccid(Context context) {
		String iccid = null;
		try {
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			iccid=mgr.getSimSerialNumber();
		} catch (Exception e) {
			log.i("iccid Exception: " + e.toString());
			e.printStackTrace();
		}
		// A non-empty ICCID read from the SIM refreshes the cached copy. A failed or empty read
		// falls back to the cache, and an empty cache falls back to a fixed value, so the result
		// is never empty.
		if (iccid != null && iccid.length() > 0) {
			// 写到本地作为备份
			setIccidToSharedPreference(context, iccid);
		} else {
			// 获取本地缓存作为备份
			iccid = getIccidFromSharedPreference(context);
		}
		if(TextUtils.isEmpty(iccid)){
			iccid="89860211111111111114";
		}
		return iccid;
	}

	/**
	 * 判断是否能够获得正常的IMEI，返回true
	 */
	public static boolean isCanGetRealIEMI(Context context) {
		String imei = null;
		try {
			// A thrown exception (for example a missing permission) and a null or empty device id
			// both end in false.
			imei = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(imei)) {
			return true;
		}
		return false;
	}

	/**
	 * 生成伪IEMI
	 */
	private static String genUid() {
		Random rnd = new Random();
		// The >>> 1 clears the sign bit, so the remainder is 0..8998 and the number is 1000..9998.
		// For example nextInt 10 gives 5, which yields "AND1005" followed by the current millis.
		String uid = IMEI_PREFIX + (1000 + (rnd.nextInt() >>> 1) % 8999)
				+ System.currentTimeMillis();
		return uid;
	}

	/**
	 * 获取本地缓冲的iccid，如果不存在返回""
	 */
	private static String getIccidFromSharedPreference(Context context) {
		// Shares the file name and "iccid" key with setIccidToSharedPreference and returns "" when
		// nothing is stored.
		SharedPreferences sp = context.getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);
		return sp.getString("iccid", "");

	}

	/**
	 * 存储iccid到本地，用于不能获取真实iccid的情况
	 * 
	 * @param context
	 * @param iccid
	 */
	private static void setIccidToSharedPreference(Context context, String iccid) {
		SharedPreferences sp = context.getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("iccid", iccid);
		// apply() exists from API 9 and writes asynchronously; older platforms use the blocking
		// commit().
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * 获取mac地址，兼容linux方式
	 */

	public static String getMacAddress() {
		String command = "busybox ifconfig";
		String search = "HWaddr";
		String result = callCmd(command, search);
		// callCmd gives null when no output line contained "HWaddr" and "" when the command
		// failed. Only null becomes the fixed message; "" is returned unchanged.
		if (result == null) {
			return "网络出错，请检查网络";
		}
		if (result.length() > 0 && result.contains(search)) {
			int start = result.indexOf(search);
			// Keeps the text after the six characters of "HWaddr" and drops the final character,
			// then strips the spaces. For example "eth0 Link encap:Ethernet  HWaddr
			// 00:11:22:33:44:55 " becomes "00:11:22:33:44:55".
			String Mac = result.substring(start + 6, result.length() - 1);
			log.i("Mac:" + Mac + " Mac.length: " + Mac.length());
			if (Mac.length() > 1) {
				result = Mac.replaceAll(" ", "");
			}
			log.i(result + " result.length: " + result.length());
		}
		return result;
	}

	public static String getIMSI(Context context) {
		String imsi = null;
		try {
			imsi = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 一般地imsi是15位的，前三位是460，表示中国
		if (!TextUtils.isEmpty(imsi) && imsi.matches("^\\d{15}$")&&imsi.startsWith("460")) {
			return imsi;
		} else {
			return "";
		}
	}

	/**
	 * Result holder filled by getAppInfo; fields default to "", 0 and false rather than null.
	 */
	public static class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public String processName = "";
		public int versionCode = 0;
		public boolean isRun = false;
	}

	public static final String AMAP_PAKAGE_NAME = "com.autonavi.minimap";

	/**
	 * 获取当前手机已安装的应用信息
	 */
	public static AppInfo getAppInfo(Context context) {
		// Scans the installed packages for AMAP_PAKAGE_NAME and returns null if it is absent. If
		// it is found, the method walks every running process's package list and returns early
		// with isRun true on the first match. The elapsed time is logged only when no early return
		// happens.
		long first = System.currentTimeMillis();
		AppInfo appInfo = null;
		PackageManager pm = context.getPackageManager();
		// 获取已安装的所有应用信息
		List<PackageInfo> pinfos = pm.getInstalledPackages(0);
		for (int index = 0; index < pinfos.size(); index++) {
			// 取出该应用程序的应用信息
			PackageInfo pinfo = pinfos.get(index);
			if (pinfo.packageName.equals(AMAP_PAKAGE_NAME)) {
				appInfo = new AppInfo();
				appInfo.appName = pinfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString();
				appInfo.packageName = pinfo.packageName;
				appInfo.versionName = pinfo.versionName;
				appInfo.versionCode = pinfo.versionCode;
				break;
			}
		}
		pinfos.clear();
		// 获取正在运行的进程信息
		if (appInfo != null) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> app_list = activityManager
					.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : app_list) {
				for (String pkg : info.pkgList) {
					if (pkg.equals(AMAP_PAKAGE_NAME)) {
						appInfo.isRun = true;
						return appInfo;
					}
				}
			}
			app_list.clear();
		}
		log.i("find time:" + (System.currentTimeMillis() - first));
		return appInfo;
	}
	
	public static String callCmd(String cmd, String search) {
		// Runs cmd and reads stdout until a line contains search, logging each line it passes. It
		// returns that line, null if the output ends with no match, or "" if exec or reading
		// throws. The process is destroyed in every case.
		String result = "";
		String line = "";
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmd); // 这句话就是shell与高级语言间的调用
			// 如果有参数的话可以用另外一个被重载的exec方法
			// 实际上这样执行时启动了一个子进程,它没有父进程的控制台
			// 也就看不到输出,所以我们需要用输出流来得到shell执行后的输出
			InputStreamReader inputStreamReader = new InputStreamReader(
					proc.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains(search)) {
					break;
				}
				 log.i("line: " + line);
			}
			// 未找到匹配行时为null
			result = line;
			log.i("result: " + result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// destroy also closes the process's streams
			if (proc != null) {
				proc.destroy();
			}
		}
		return result;
	}

	/**
	 * 获取wifi的MAC地址，将各段按字节值拼接后返回
	 */
	public static String getLocalMacAddressFromWifiInfo(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAddr = info.getMacAddress();
		
		String androidId  = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		log.i("androidId:"+androidId);
		if (macAddr == null) {
			log.i("WifiInfo: null");
		} else {
			log.i("WifiInfo:"+macAddr);}
		// The shell lookup only feeds the log here; the return value comes from WifiInfo alone.
		String tmp = getMacAddress();
		log.i("getMacAddress"+tmp);
		// Each colon-separated hex pair is parsed and cast to byte, so pairs above 7f turn
		// negative. The decimals are joined without separators: "0a:ff:10" gives "10-116", and a
		// null MAC gives "".
		String [] tempMac = macAddr == null ? new String[0] : macAddr.split("\\:");
		StringBuilder sb =new StringBuilder();
		for (int i=0;i<tempMac.length;i++)
		{
			sb.append((byte)Integer.parseInt(tempMac[i], 16));
			log.i(tempMac[i]);
		}
		log.i(sb.toString());
		return sb.toString();
	}
	
	public static String intToIp(int ip){
		return (( ip >> 24 ) & 0xFF) + "." + (( ip >> 16 ) & 0xFF) + "." + (( ip >> 8 ) & 0xFF) + "." + (ip & 0xFF);
		}

	
	public static JSONObject getJSONObject(String jsonString) throws Exception {
		return new JSONObject(jsonString);
	}

	/**
	 * 将InputStream转换成JSONObject
	 * 
	 * @param inputStream
	 *            InputStream
	 * @return JSONObject
	 * @throws Exception
	 */
	public static JSONObject getJSONObject(InputStream inputStream)
			throws Exception {
		JSONObject jsonObject = null;
		// Lines are joined without their line breaks, which JSON tolerates between tokens. The
		// caller still owns the stream.
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String temp = reader.readLine();
		while (temp != null) {
			sb.append(temp);
			temp = reader.readLine();
		}

		String reString = new String(sb);
		jsonObject = new JSONObject(reString);
		return jsonObject;
	}

	/**
	 * 获取当前应用的版本名
	 */
	public static String getVersionName(Context context) {
		// Stays null when the package lookup throws.
		String versionName = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 根据经纬度，计算得到当地日落或日出时间
	 * 
	 * @param latitude
	 * @param longitude
	 * @param sunUpOrDown
	 *            0 或 1，分别对应不同的时角取值
	 */
	public static double getSunDownOrUpTimeFromLatAndLng(double latitude,
			double longitude, int sunUpOrDown) {
		Calendar rightNow = Calendar.getInstance();
		// Uses the current date in the default time zone; the time of day does not enter the
		// calculation.
		int month = rightNow.get(Calendar.MONTH) + 1;
		int year = rightNow.get(Calendar.YEAR);
		int day = rightNow.get(Calendar.DATE);

		double ln = longitude;
		double lt = latitude;

		// N1 to N3 give the day of the year; N3 is 1 when the year divides by 4 and 2 otherwise.
		// For 1 March in a non-leap year: N1=91, N2=1, N3=2, so N=91-2+1-30=60.
		int N1 = (int) Math.floor(275 * month / 9);
		int N2 = (int) Math.floor((month + 9) / 12);
		int N3 = (int) (1 + Math.floor((year - 4 * Math.floor(year / 4) + 2) / 3));

		// 求在某年的第N天
		int N = N1 - (N2 * N3) + day - 30;

		// 转换为世界标准时[将经度化成小时表示，并从平太阳时计算到视太阳时]
		double lnHour = ln / 15;
		// Approximates the event as 06:00 local mean time, expressed as a fractional day with the
		// longitude hours removed; both modes use this same start.
		double tRise = N + ((6 - lnHour) / 24);

		// 平均近点角
		double Mrise = (0.9856 * tRise) - 3.289;

		// 使角度在0-360 之内

		double LRise = Mrise + (1.916 * Math.sin(((2 * Mrise) * Math.PI)
				/ 360)) + (0.020 * Math.sin((2 * ((2 * Mrise) * Math.PI) / 360)))
				+ 282.634;

		// A single wrap is enough to bring the longitude into 0..360.
		if (LRise < 0)
			LRise += 360;
		else if (LRise > 360)
			LRise -= 360;

		// atan returns -90..90 degrees, so the right ascension must then be moved into the right
		// quadrant.
		double RARise = (360 * Math.atan(0.91764
				* Math.tan(((2 * LRise) * Math.PI) / 360)))
				/ (2 * Math.PI);

		// 仅用于求象限，在0-360之内时取0
		double RAQuadrantBase = 0;
		if (RARise < 0)
			RAQuadrantBase = RARise + 360;
		else if (RARise > 360)
			RAQuadrantBase = RARise - 360;

		int quadranteRise = (int) (Math.floor(LRise / 90) * 90);

		int quadranteRA = (int) (Math.floor(RAQuadrantBase / 90) * 90);
		quadranteRA = (quadranteRA > 180) ? quadranteRA - 360 : quadranteRA;

		// Shifts RARise by the difference between the 90-degree floor of LRise and quadranteRA.
		RARise = RARise + (quadranteRise - quadranteRA);

		// 0.39782 times sin of the longitude is the sine of the solar declination; the cosine
		// follows through asin.
		double sinLRise = 0.39782 * Math.sin(((2 * LRise) * Math.PI) / 360);
		double cosLRise = Math.cos(Math.asin(sinLRise));

		// Uses a zenith of 90.83 degrees. When the result falls outside -1..1, as in polar day or
		// night, acos returns NaN and the whole result is NaN.
		double cosHRise = (Math.cos(((90.83f * 2) * Math.PI) / 360) - (sinLRise * Math
				.sin(((2 * lt) * Math.PI) / 360)))
				/ (cosLRise * Math.cos(((2 * lt) * Math.PI) / 360));
		double HRise = 0;

		// 0 takes 360 minus the hour angle; any other value takes the angle itself.
		if (sunUpOrDown == 0) {
			HRise = 360 - ((360 * Math.acos(cosHRise)) / (2 * Math.PI));
		} else {
			HRise = (360 * Math.acos(cosHRise)) / (2 * Math.PI);
		}

		HRise = HRise / 15; // 十五度为1小时

		// Local mean time minus the longitude hours gives UTC hours.
		double TRise = HRise + RARise / 15 - 0.06571 * tRise - 6.622 - lnHour; // 地方时

		// Always moves by 24: values above 24 lose 24 and all others gain 24. So -2.5 becomes 21.5
		// while 5 becomes 29, and callers reduce the result modulo 24 after adding 8 hours for
		// UTC+8.
		double UTRise = TRise > 24 ? TRise - 24 : TRise + 24;

		double UTBJRise = UTRise + 8;

		return UTBJRise;
	}

	/**
	 * 判断某个时间是否处于可采集图像时间段
	 */
	public static boolean isTakePhotoTimer(long time, double latitude,
			double longitude) {
		Calendar calendar = calculateCalendar(time);
		if (calendar == null) {
			return true;
		}

		double sunDown = getSunDownOrUpTimeFromLatAndLng(latitude, longitude,
				0);
		double sunUp = getSunDownOrUpTimeFromLatAndLng(latitude, longitude, 1);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		// 可采集时段的两端各收缩一小时
		sunDown = (sunDown + 1) % 24;
		int sunDownHour = (int) Math.floor(sunDown);
		int sunDownMin = (int) Math.round(60 * (sunDown - sunDownHour));

		sunUp = (sunUp - 1) % 24;
		int sunUpHour = (int) Math.floor(sunUp);
		int sunUpMin = (int) Math.round(60 * (sunUp - sunUpHour));

		// A NaN edge casts to 0 and a negative remainder stays below 0; either one means no usable
		// window, so any time passes.
		if (sunDownHour <= 0 || sunUpHour <= 0) {
			return true;
		} else if (hour < sunDownHour || hour > sunUpHour) {
			return false;
		} else if (hour > sunDownHour && hour < sunUpHour) {
			return true;
		} else if (hour == sunDownHour) {
			return min >= sunDownMin;
		} else if (hour == sunUpHour) {
			return min <= sunUpMin;
		}

		return true;
	}

	/**
	 * 将毫秒数转换成Calendar
	 * 
	 * @param millis
	 *            毫秒数
	 * @return Calendar
	 */
	private static Calendar calculateCalendar(long millis) {
		Date date = new Date(millis);
		// 转成当地时间
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		formater.setTimeZone(TimeZone.getTimeZone("GMT"));
		String[] array = formater.format(date).split("-");

		// 0-3分别为年月日时
		Calendar calendar = Calendar.getInstance();
		// 8小时时差
		calendar.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(array[3]) + 8)
				% 24);
		calendar.set(Calendar.MINUTE, Integer.parseInt(array[4]));
		return calendar;
	}

	/**
	 * 获取类似这样apk_version=51&plugin_version=xx&device=xxx&imei=xxx
	 * 的字符串，为了抽象
	 */
	public static String getNormalizeParas(Context context) {
		// The device string goes into the query unescaped.
		return String.format("apk_version=%d&plugin_version=%d&device=%s&imei=%s", getAPPVersionCode(context),
				PluginManager.getPluginVersion(), getDeviceType(),SymevoPhoneInfo.getImei());
	}
	/**
	 * 获取类似这样"apk_version=51&plugin_version=xx&imei=xxx"
	 * 的字符串，为了抽象
	 */
	public static String getNormalParamsWithoutDevice() {
		return "apk_version=" + getAPPVersionCode(null) + "&plugin_version="
				+ PluginManager.getPluginVersion() + "&imei=" + SymevoPhoneInfo.getImei();
	}
	
	public static int getAPPVersionCode(Context context) {
		// The context is ignored and a constant is returned, which is why
		// getNormalParamsWithoutDevice can pass null.
		int versionCode = Constants.SYMEVO_HOST_VERSION;
		return versionCode;
	}
	
	/**
	 * 判断某个应用是否安装
	 * 
	 * @param context
	 * @param packageName
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Scans the list linearly; a null packageName always gives false.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfolist = pm.getInstalledPackages(0);
		if (pinfolist != null && pinfolist.size() > 0) {
			for (int i = 0; i < pinfolist.size(); i++) {
				PackageInfo pinfo = pinfolist.get(i);
				String pn = pinfo.packageName;
				if (packageName != null && packageName.equals(pn)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断某个serivce是否运行
	 * 
	 * @param context
	 * @param className
	 */
	public static boolean isServiceRunning(Context context, String className) {
		final int maxNum = 50;
		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		// Only the first 50 services reported are checked; a null className always gives false.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(maxNum)) {
			if (className != null
					&& className.equals(info.service.getClassName().toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 启动service
	 * 
	 * @param serviceName
	 * @param packName
	 */
	public static void startService(Context context, String serviceName,
			String packName) {
		// Addresses an explicit component packName/serviceName and also uses the class name as the
		// action.
		Intent intent = new Intent(serviceName);
		intent.setPackage(packName);
		intent.setClassName(packName, serviceName);
		intent.setAction(serviceName);
		context.startService(intent);
	}

	/**
	 * 获取某个app当前运行状态
	 * 
	 * @param context
	 * @param pkgName
	 * @return 1.前台运行 2.后台运行 3.未开启
	 */
	public static int getAppSatus(Context context, String pkgName) {
		ActivityManager am = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		// The first task in the list counts as foreground and gives 1. Any other task whose top
		// activity is pkgName gives 2, and no match among up to 100 tasks gives 3.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		ActivityManager.RunningTaskInfo info = list.get(0);
		if (info.topActivity.getPackageName().equals(pkgName)) {
			return 1;
		}
		for (ActivityManager.RunningTaskInfo rti : list) {
			if (rti.topActivity.getPackageName().equals(pkgName)) {
				return 2;
			}
		}
		return 3;

	}

	public static boolean isSameDayAndLessThanHalfAnHour(long time1, long time2) {
		// Non-positive timestamps give false, and identical ones give true without formatting.
		if (time1 < 1 || time2 < 1) {
			return false;
		} else if (time1 == time2) {
			return true;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		// 同一天
		boolean isSameDay = dateFormat.format(new Date(time1)).equals(
				dateFormat.format(new Date(time2)));

		// 相隔半小时内
		int lessThanHalfAnHour = (Math.abs(time2 - time1) / 1000 >= 30 * 60) ? 1
				: 0;
		return !isSameDay || lessThanHalfAnHour != 0 ? false : true;
	}

	
	public static String getTokenFromSharedPreference() {
		// Same file as the ICCID cache, under the key "token"; returns "" when unset.
		SharedPreferences sp =SymevoPluginApplication.getInstance().getContext().getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);
		return sp.getString("token", "");

	}

	/**
	 * @function :存储token到本地
	 * @param token
	 */
	public static void setTokenToSharedPreference(String token) {
		SharedPreferences sp =SymevoPluginApplication.getInstance().getContext().getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		// apply() returns before the write reaches disk.
		editor.putString("token", token);
		editor.apply();
	}
	/**
	 * 格式化时间,格式为yyyy-MM-dd
	 */
	static String getCurrentYYYYMMDD() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		String timeString = format.format(new Date(System.currentTimeMillis()));
		return timeString;
	}
	/**
	 * 根据当前的毫秒数来,格式化时间,格式为yyyy-MM-dd
	 */
	public static String getCurrentYYYYMMDD(long currentMills){
		// A non-positive value means "now".
		if(currentMills<1)
		{
			currentMills = System.currentTimeMillis();
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		String timeString = format.format(new Date(currentMills));
		return timeString;
	}

	public static boolean needPerformAvoid() {
		boolean b = false;
		// True only when AR navigation is on and the config value "closeARNaviMutex" is not
		// exactly "true"; LocalConfig is read only in the AR case.
		if(inARNavi()) {
			String ret = LocalConfig.getNativeConfig(SymevoPluginApplication.getInstance().getContext(), "closeARNaviMutex");
			log.d("needPerformAvoid server config :" + ret);
			b = !("true".equals(ret));
		}
		else {
			b = false;
		}
		log.d("inPerformAvoid value :" + b);
		return b;
	}
	/**
	 *
	 * 判断是否开启AR
	 * @return true 表示开启，false表示关闭
	 */
	public static boolean inARNavi() {
		boolean result = false;
		ContentResolver resolver = SymevoPluginApplication.getInstance().getContext()
				.getContentResolver();
		// Reads ar_state from the first row and returns true only when it equals 1. A null cursor,
		// an empty cursor or a missing column all give false, and a non-null cursor is always
		// closed.
		Cursor c = resolver.query(Uri.parse("content://com.autonavi.amapautolite.provider.symevo/AR_STATE"),
				null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int index = c.getColumnIndex("ar_state");

				int state = index >= 0 ? c.getInt(index) : 0;
				if (1 == state) {
					result = true;
				}
			}
			c.close();
		}
		log.i("Symevo inARNavi auto数据库中的AR开关为:" + result + "(true:AR开启,false:AR关闭)");
		return result;
	}


}
