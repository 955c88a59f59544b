/*
 * Downloads an update into a versioned temporary file beside the target path and checks that
 * file's MD5 against the expected value. Only a matching file is renamed onto the target, and then
 * leftover .tmp files in that folder are removed. A static flag records whether a transfer is
 * running, and isDownloading reads it. Results are reported as Constants.DOWNLOADOK or
 * DOWNLOADFAIL.
 */
package com.autonavi.socolsdk.update;

import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.PluginChannelInfo;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.net.SymevoRequest;
import com.autonavi.socolsdk.utils.FileUtils;
import com.autonavi.socolsdk.utils.MD5FileUtil;

import java.io.File;
import java.io.IOException;

public class DownLoader {

	private static final Logger log = Logger.getLogger(DownLoader.class.getSimpleName());
	private static boolean downloading = false;

	public static final String FILE_NAME_SUFFIX = ".tmp";

	public static int startDown(String downloadToFilePath, String downUrl, String newMd5, int version, int isUseRange) {
		File tempFile = null;
		// The version is part of the temp name, so a partial file is resumed only for the same
		// version. For example, target /x/symevo_new with version 12 gives /x/symevo_new12.tmp.
		String tempFilePath = downloadToFilePath + version + FILE_NAME_SUFFIX;

		boolean result = false;
		boolean isDaZhongPlatform = (PluginChannelInfo.getCurrentPlatformType() == PluginChannelInfo.PlatformType.DaZhong);
		downloading = true;
		tempFile = new File(tempFilePath);
		// For this platform type the whole transfer goes to the SDK singleton with no resume
		// offset. Otherwise the current temp length is passed as the start position.
		if (isDaZhongPlatform) {
			result = Symevo.getInstance().downloadFile(downUrl, tempFilePath);
		} else {
			long seek = 0;
			// 已有临时文件时从其末尾续传
			if (tempFile.exists()) {
				seek = tempFile.length();
			}
			if (seek < 0) {
				seek = 0;
			}
			log.i("seek......." + seek);

			result = SymevoRequest.downLoadFile(downUrl, tempFile, seek, isUseRange);
		}

		downloading = false;
		if (result) {
			String localMd5 = null;
			try {
				localMd5 = MD5FileUtil.getMd5ByFile(tempFile);
			} catch (IOException e) {
				log.d("md5获取异常");
				e.printStackTrace();
			}
			if (localMd5 != null && localMd5.equalsIgnoreCase(newMd5)) {
				// 文件校验通过
				if (FileUtils.isFileExist(downloadToFilePath)) {
					FileUtils.deleteFile(downloadToFilePath);
				}

				if (!tempFile.renameTo(new File(downloadToFilePath))) {
					return Constants.DOWNLOADFAIL;
				}
				// This runs only after a successful rename, so the new temp file no longer exists
				// under its .tmp name and only other .tmp files in the folder are swept.
				deleteNoUseFile(downloadToFilePath);
				return Constants.DOWNLOADOK;
			} else {
				tempFile.delete();
				log.i("md5 is wrong! = " + localMd5);
				if (FileUtils.isFileExist(downloadToFilePath)) {
					FileUtils.deleteFile(downloadToFilePath);
				}
				if (tempFile.exists()) {
					tempFile.delete();
				}
				return Constants.DOWNLOADFAIL;
			}
		} else {
			// 网络异常，下载失败！
			if (FileUtils.isFileExist(downloadToFilePath)) {
				FileUtils.deleteFile(downloadToFilePath);
			}
			log.d("网络异常，下载失败!");
			return Constants.DOWNLOADFAIL;
		}
	}

	/**
	 * 根据指定路径删除目标文件夹中没用的后缀是.tmp文件
	 * @param downloadToFilePath   具体到文件的路径
	 */
	private static void deleteNoUseFile(String downloadToFilePath) {
		File file = new File(downloadToFilePath);
		if(!file.exists())return;
		File parentFolder = file.getParentFile();
		if(!(parentFolder.exists() && parentFolder.isDirectory())){
			return;
		}
		File[] files = parentFolder.listFiles();
		if(files != null && files.length > 0) {
			for( File childFile : files) {
				if(childFile.getName().endsWith(FILE_NAME_SUFFIX)) {
					// 匹配上的直接删除,不给放过一个
					childFile.delete();
				}
			}
		}
	}


	public static boolean isDownloading() {
		return downloading;
	}
}
