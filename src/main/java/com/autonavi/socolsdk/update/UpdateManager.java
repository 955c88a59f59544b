/*
 * Hands an update offer to a background thread that picks one of three paths by the offer's type.
 * A full APK is downloaded through DownLoader, moved into the update folder on the external card
 * path and installed. A plugin package is downloaded and the plugin is rebooted. A recognition
 * model is downloaded, the traffic model is refreshed and the plugin is rebooted. Versions and MD5
 * stored in LocalConfig decide what counts as new, and the shared instance takes its context from
 * the plugin application on first use.
 */
package com.autonavi.socolsdk.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.business.ModelDataConfig;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.FileUtils;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.PackageUtils;
import com.autonavi.socolsdk.utils.StorageHelper;
import com.symevo.install.SymevoPath;

import java.io.File;
import java.util.Locale;

/**
 * 更新管理类
 */
public class UpdateManager {
	private static final Logger log = Logger.getLogger(UpdateManager.class.getSimpleName());
	private static UpdateManager instance = null;

	private Context mContext;

	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
			instance.mContext = SymevoPluginApplication.getInstance().getContext();
		}
		return instance;
	}

	public void processCheckUpdate(final CheckUpdateData checkUpdateData) {

		// The traffic budget is checked for 7 * 1024 = 7168 before any thread starts. If it falls
		// short, the offer is dropped.
		if (!TrafficController.hasEnoughTrafficCount(7 * 1024L)) {
			log.w("没有足够的流量下载更新!");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Type matching ignores case, so "APK" selects the apk path. An unknown type does
				// nothing.
				if ("apk".equals(checkUpdateData.type.toLowerCase(Locale.getDefault()))) {
					downloadApkFile(checkUpdateData);
				} else if ("plugin".equals(checkUpdateData.type.toLowerCase(Locale.getDefault()))) {
					downloadPluginFile(checkUpdateData);
				} else if ("tsr_model".equals(checkUpdateData.type.toLowerCase(Locale.getDefault()))) {
					downloadRecognitionModelFile(checkUpdateData);
				}
			}
		}).start();

	}

	private boolean downloadApkFile(CheckUpdateData checkUpdateData) {
		log.i("即将下载APK");
		// If some apk already sits in third_app and the stored update version is at least the
		// offered one, no download happens. For example, stored 5 and offered 5 installs the
		// existing symevo.apk, or only logs when getUpdateApkPath finds none, and still returns
		// true.
		if (FileUtils.isUpdateApkExist(mContext)) {
			int updateVersion = LocalConfig.getUpdateVersion(mContext);
			if (updateVersion >= checkUpdateData.version) {
				log.i("update apk file is latest!");
				String apkPath = FileUtils.getUpdateApkPath(mContext);
				if (apkPath != null) {
					PackageUtils.install(mContext, apkPath);
				} else {
					log.i("apk file is not exsist!");
				}
				return true;
			}
		}

		// 文件不存在或者不是最新版本才下载
		log.i("downLoad apk start");
		int downLoadresult = -1;
		File updateFile = null;
		String outPath = null;
		outPath = StorageHelper.getOutCardPath(mContext);
		log.i("outPath:" + outPath);
		// Without an external card path, updateFile stays null, the download is skipped and the
		// result keeps its initial -1.
		if (!TextUtils.isEmpty(outPath)) {
			File mAppUpdateDir = new File(outPath + File.separator + FileUtils.APKCacheDIR);
			if (!mAppUpdateDir.exists() && !mAppUpdateDir.mkdirs()) {
				log.i("mkdirs failed::" + mAppUpdateDir.getAbsolutePath());
			}
			updateFile = new File(mAppUpdateDir, FileUtils.APKCacheFile);
		} else {
			log.i("downLoad apk outPath is null downLoad end!");
		}
		if (updateFile != null) {
			downLoadresult = DownLoader.startDown(updateFile.getAbsolutePath(), checkUpdateData.url, checkUpdateData.md5, checkUpdateData.version, checkUpdateData.isUseRange);
		}

		if (downLoadresult == Constants.DOWNLOADOK) {
			log.i("downLoad apk success");
			// The update folders and config.txt are set up before the move, because
			// moveApk2UpdateDir renames into ime_update_disk/third_app.
			if (!FileUtils.createUpdateDir(mContext)) {
				log.w("create app update dir failed!");
				return false;
			}
			String movePath = FileUtils.moveApk2UpdateDir(updateFile, mContext);
			if (movePath == null || movePath.isEmpty()) {
				log.w("move apk failed!");
				return false;
			} else {
				// set update version
				LocalConfig.setUpdateVersion(mContext, checkUpdateData.version);
				PackageUtils.install(mContext, movePath);
			}
			return true;
		} else {
			log.w("downLoad apk failed");
			return false;
		}

	}

	private boolean downloadPluginFile(CheckUpdateData checkUpdateData) {

		log.d("开始下载插件");
		int downLoadresult = DownLoader.startDown(SymevoPath.getUpdateFile(SymevoPluginApplication.getInstance().getContext()).getAbsolutePath(), checkUpdateData.url, checkUpdateData.md5, checkUpdateData.version, checkUpdateData.isUseRange);
		if (downLoadresult == Constants.DOWNLOADOK) {
			log.d("下载插件成功!");
			Log.i(UpdateManager.class.getSimpleName(), "插件下载成功!即将杀掉当前进程");
			PluginManager.getInstance().getPluginService().sendMessageToAuto("apk下载成功!即将杀掉当前进程");
            // The MD5 is stored before the plugin reboot so that it is persisted ahead of the
            // restart.
            LocalConfig.setPluginApkFileMD5(SymevoPluginApplication.getInstance().getContext(), checkUpdateData.md5);
			PluginManager.reboot(null);
			return true;
		} else {
			log.w("下载插件失败!");
			return false;
		}

	}

	private boolean downloadRecognitionModelFile(CheckUpdateData checkUpdateData) {
		log.d("downLoad tsr_model start");
		int currPluginVer = PluginManager.getPluginVersion();
		// A model needs a minimum plugin version. For example, plugin 3 with minimum 4 is
		// rejected.
		if (currPluginVer < checkUpdateData.minPluginVerForModel) {
			log.w("local pluginVersion:" + currPluginVer + " nonsupport TSR!");
			return false;
		}
		// 下载对应手机型号的模型文件
		if (checkUpdateData.modelConfigName == null) {
			log.w("checkUpdateData.modelConfigName.isEmpty() nonsupport!!!");
			return false;
		}
		// The model list for this config name is checked before the local model version is read.
		ModelDataConfig.checkModelDataList(mContext, checkUpdateData.modelConfigName);

		int currModelVer = LocalConfig.getRecognitionModelVersion(PluginManager.getApplicationContext(), checkUpdateData.modelConfigName);
		// Only a strictly newer model is fetched. For example, local 7 against offered 7 is
		// refused.
		if (currModelVer >= checkUpdateData.version) {
			log.w("local ModelVersion:" + currModelVer + " >= updateVersion:" + checkUpdateData.version + " nonsupport update!");
			return false;
		}
		// The archive always goes to tsrModel.zip in app-private files, so DownLoader's temp file
		// there is tsrModel.zip plus the version plus .tmp.
		String outPath = new File(PluginManager.getApplicationContext().getFilesDir(), "tsrModel.zip").getAbsolutePath();
		int downLoadresult = DownLoader.startDown(outPath, checkUpdateData.url, checkUpdateData.md5, checkUpdateData.version, checkUpdateData.isUseRange);
		if (downLoadresult == Constants.DOWNLOADOK) {
			log.d("downLoad TsrMode success");
			TrafficController.getLatestTrafficModel();
			TrafficController.updateCurrentTrafficModel(PluginManager.getApplicationContext(), true);
			reboot();
			return true;
		} else {
			log.w("downLoad TsrModeFile failed");
			return false;
		}
	}

	private void reboot() {
		PluginManager.reboot(null);
	}
}
