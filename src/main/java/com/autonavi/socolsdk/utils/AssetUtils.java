/*
 * Copies one asset into a target directory, creating the directory and recreating the file first,
 * and reports whether the whole copy finished.
 */
package com.autonavi.socolsdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {
	/**
	 * Copy Config file
	 */
	public static boolean copyConfigFile(Context context, String fileName, String targetDirPath) {
		OutputStream fos = null;
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open(fileName);
			FileUtils.createSDDir(targetDirPath);
			File file = FileUtils.createSDFile(targetDirPath + File.separator + fileName);
			// The file was just recreated empty, so append mode writes the asset from the start.
			fos = new FileOutputStream(file, true);
			int len = -1;
			byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			// True is returned before finally flushes and closes. A failure while closing is only
			// printed and does not change the result.
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

}
