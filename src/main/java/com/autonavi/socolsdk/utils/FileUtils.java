/*
 * Static file helpers, plus helpers for the update layout under the external card path:
 * ime_update_disk with third_app, customize and navi_data below it, and the update APK at
 * ime_update_disk/third_app/symevo.apk. Missing files are reported with -1, false or null.
 * IOExceptions that are caught are printed, not rethrown. The update-layout helpers return null or
 * false when StorageHelper gives an empty path.
 */
package com.autonavi.socolsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public final static String UPDATE_IME = "ime_update_disk";
	public final static String THIRD_APP = "third_app";
	public final static String CUSTOMIZE = "customize";
	public final static String NAVI_DATA = "navi_data";

	public final static String CONFIG_TXT = "config.txt";

	public static final String APK = "apk";
	public static final String APKCacheFile= "symevo_new";
	public static final String APKCacheDIR= "symevo_new_app";


	/**
	 * 在SD卡上创建文件
	 */
	public static File createSDFile(String filePath) {
		File file = new File(filePath);
		try {
			// Any existing file is deleted first, so the result is a fresh empty file. Null means
			// createNewFile threw.
			if (file.exists()){
				file.delete();
			}
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}
	
	/** 
     * 文件夹不存在，能创建多层文件夹. 
     */ 
	public static File createSDDir(String dirPath) {
		File dir = new File(dirPath);
		// The mkdirs result is ignored, and the File is returned whether or not the directory now
		// exists.
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * 文件存在返回true，否则返回false
	 */
	public static boolean isFileExist(String filePath){
		return new File(filePath).exists();
	}
	
	/**
	 * 文件不存在返回-1，否则返回文件大小
	 */
	public static long getFileSize(String filePath){
		File file = new File(filePath);
		if (file.exists()) {
			return file.length();
		}
		// -1 tells a missing file apart from an existing empty one, which returns 0.
		return -1;
	}
	
	public static boolean deleteFile(String filePath){
		File file = new File(filePath);
		if (file.exists()) {
			return file.delete();
		}
		// False covers both a missing file and a failed delete.
		return false;
	}

    public static long getFileLastModified(String name) {
        File file = new File(name);
		if (file.exists()) {
			return file.lastModified();
		}
		return -1;
    }

    public static boolean rename(String from, String to) {
        File file = new File(from);
        if (file.exists()) {
            return file.renameTo(new File(to));
        }
        return false;
    }
    
    public static List<String> getAllFiles(File root) {
        // Returns null for a missing root. Otherwise it returns the names, not the full paths, of
        // the direct children only.
        if(!root.exists())return null;
        List<String> files = new ArrayList<String>();
        File[] subFiles = root.listFiles();
        for(int i=0; i<subFiles.length; i++){
            files.add(subFiles[i].getName());
        }
        return files;
    }

    /** apk file to ime_update_disk/third_app/symevo.apk */
    public static String moveApk2UpdateDir(File apkFile, Context context) {
    	String outPath = StorageHelper.getOutCardPath(context);
    	if(TextUtils.isEmpty(outPath)){
			return null;
		}
    	String updatePath = outPath + File.separator + UPDATE_IME + File.separator + THIRD_APP + File.separator + "symevo.apk";
    	
    	// The third_app folder must already exist for the rename to succeed, which is why
    	// UpdateManager calls createUpdateDir first.
    	if(apkFile.exists()){
    		if(apkFile.renameTo(new File(updatePath))){
    			apkFile.delete();
    			return updatePath;
    		} else {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }
    

	/** 
	 *	ime_update_disk/third_app/symevo.apk
	 *	返回文件全路径.
	 */
	public static String getUpdateApkPath(Context context){
		String outPath = StorageHelper.getOutCardPath(context);
		if(TextUtils.isEmpty(outPath)){
			return null;
		}
		String result = outPath + File.separator + UPDATE_IME + File.separator + THIRD_APP + File.separator + "symevo.apk";
		// The path is returned only if symevo.apk exists, so null means either no card path or no
		// file.
		if(isFileExist(result)){
			return result;
		} else {
			return null;
		}
	}
	
	/** 
	 *	创建目录
	 *	ime_update_disk
	 *	ime_update_disk/third_app
	 *	ime_update_disk/customize
	 *	ime_update_disk/navi_data
	 */
	public static boolean createUpdateDir(Context context){
		String outPath = StorageHelper.getOutCardPath(context);
		if(TextUtils.isEmpty(outPath)){
			return false;
		}
		File thirdAppDir = new File(outPath + File.separator + UPDATE_IME + File.separator + THIRD_APP);
		if (!thirdAppDir.exists()) {
			thirdAppDir.mkdirs();
		}
		
		File customizeDir = new File(outPath + File.separator + UPDATE_IME + File.separator + CUSTOMIZE);
		if (!customizeDir.exists()) {
			customizeDir.mkdirs();
		}
		
		File naviDataDir = new File(outPath + File.separator + UPDATE_IME + File.separator + NAVI_DATA);
		if (!naviDataDir.exists()) {
			naviDataDir.mkdirs();
		}
		
		// copy config.txt to ime_update_disk
		return AssetUtils.copyConfigFile(context, CONFIG_TXT, outPath + File.separator + UPDATE_IME);
	}
	
	/** 
	 *	ime_update_disk/third_app(里面是否有apk)
	 */
	public static boolean isUpdateApkExist(Context context){
		String outPath = StorageHelper.getOutCardPath(context);
		if(TextUtils.isEmpty(outPath)){
			return false;
		}
		File thirdApp = new File(outPath + File.separator + UPDATE_IME + File.separator + THIRD_APP);
		if(thirdApp.exists() && thirdApp.isDirectory()){
			File[] fileArray = thirdApp.listFiles();
			if(fileArray != null && fileArray.length > 0) {
				for (File thirdFile : fileArray) {
					// Any name ending in apk counts, not only symevo.apk. For example, a file
					// named old.apk makes this true.
					if (thirdFile.getName().endsWith("apk")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/** 
     * 删除ime_update_disk目录及其内容. 
     */ 
	public static void deleteUpdateDir(Context context){
		String outPath = StorageHelper.getOutCardPath(context);
		if(!TextUtils.isEmpty(outPath)){
			deleteDir(new File(outPath + File.separator + UPDATE_IME));
		}
	}
	
	/**
	 * Deletes depth first: the children are removed before the directory, because a non-empty
	 * directory cannot be deleted.
	 */
	public static void deleteDir(File dir){
		if(!dir.exists()) {
			return;
		}
		if (dir.isFile()) {
            dir.delete();
            return;
        }
        if (dir.isDirectory()) {
        	File[] fileArray = dir.listFiles();
        	if(fileArray == null || fileArray.length == 0){
        		dir.delete();
        	} else {
        		for (File file : fileArray) {
                    deleteDir(file);
                }
        		dir.delete();
        	}
        }
	}
	
	public static void fileChannelCopy(File sourceFile, File targetFile) {
        FileInputStream openInput = null;
        FileOutputStream openOutput = null;
        try {
            // A missing source returns without opening, or truncating, the target.
            if (!sourceFile.exists()) {
                return;
            }
            openInput = new FileInputStream(sourceFile);
            openOutput = new FileOutputStream(targetFile);
            FileChannel in = openInput.getChannel();
            FileChannel out = openOutput.getChannel();
            // Copies from position 0 for in.size() bytes. The target was truncated when its stream
            // opened.
            in.transferTo(0, in.size(), out);
            // Streams are closed here and again in finally. Closing an already closed stream has
            // no effect.
            openInput.close();
            in.close();
            openOutput.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (openInput != null) {
                    openInput.close();
                }
                if (openOutput != null) {
                    openOutput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
	
}
