/*
 * Finds recorder files on mounted non-primary volumes and wraps a found path as JSON with its
 * mapped week value. A map from file name to integer is parsed from JSON when the class loads and
 * can be swapped later through replace(); the searches and json() read whichever map is current.
 * getFilenames() lists the volumes through StorageManager methods looked up by reflection, orders
 * them by the age of their LOST.DIR folders, and has getFilename(Context, String) probe each
 * volume a fixed two levels deep.
 */
package com.zallalor.coredvr;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件名工具。
 */
public final class DvrFilenameUtils {
    /**
     * 支持的文件名列表。PS：键是文件名（小写），值是星期偏移。
     */
    private static Map<String, Integer> sSupportFilenamesOld; // 旧版。
    private static Map<String, Integer> sSupportFilenames = new HashMap<>();

    static {
        // Runs once at class load. As soon as this JSON parses, sSupportFilenamesOld becomes
        // non-null, holding the empty starting map, and json() begins wrapping names.
        String json = BuildConfig.SUPPORT_FILENAMES_JSON;
        load(json);
    }

    /**
     * 获取所有路径（挂载以及未挂载的）
     */
    private static String[] getVolumePaths(Context context) {
        // Stays null if the lookup or the call fails for any reason; getMountedList treats null as
        // no volumes at all.
        String[] paths = null;
        StorageManager mgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // public String[] getVolumePaths()
            Class<?> StorageManager = mgr.getClass();
            Method method = StorageManager.getMethod("getVolumePaths");
            paths = (String[]) method.invoke(mgr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    /**
     * 此函数仅用于获取指定路径的状态，判断是否挂载
     */
    private static String getVolumeState(Context context, String path) {
        // A null result from any failure never equals MEDIA_MOUNTED, so that path is left out of
        // the mounted list.
        String state = null;
        StorageManager mgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // public String getVolumeState(String volId)
            Class<?> StorageManager = mgr.getClass();
            Method method = StorageManager.getMethod("getVolumeState", String.class);    // Getting the reference of getVolumeState method, make sure this method is a public method of StorageManager class.
            state = (String) method.invoke(mgr, path);                                    // Invoking getVolumeState method to check whether the volume is available or not.
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * 获取挂载的目录（不包括主分区）
     */
    private static ArrayList<String> getMountedList(Context context) {
        ArrayList<String> list = new ArrayList<>();
        String[] paths = getVolumePaths(context);
        if (paths != null) {
            // The primary external storage is skipped even when it is mounted, so only the other
            // volumes are searched.
            String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            for (String path : paths) {
                String state = getVolumeState(context, path);
                if (Environment.MEDIA_MOUNTED.equals(state) && !path.equals(mainPath)) {
                    list.add(path);
                }
            }
        }
        return list;
    }

    /**
     * 加载。
     */
    private static void load(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // Builds into a fresh map, so a parse failure of the whole text leaves the current map
            // untouched. A key whose value cannot be read as an integer is logged and skipped
            // while the other keys still load.
            Map<String, Integer> map = new HashMap<>();
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Integer v = jo.getInt(key);
                    map.put(key, v);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            // The map from two loads back is cleared, current moves to old, and the new map
            // becomes current. Lookups lowercase the file name first, so only lowercase keys can
            // ever match.
            if (sSupportFilenamesOld != null) {
                sSupportFilenamesOld.clear();
            }
            sSupportFilenamesOld = sSupportFilenames;
            sSupportFilenames = map;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 替换。
     */
    public static void replace(String json) {
        load(json);
    }

    /**
     * 替换一下文件名。
     * @param filename 以 "/" 由右至左的路径。
     * @return filename 为 null 时返回 null；替换成功返回 {"week":0, "dvr":"file_path"}，否则原样返回 filename。
     */
    public static String json(String filename) {
        if (filename == null) {
            return null;
        }

        // Null here means no JSON has parsed yet, not even the build-time one, so every name
        // passes through unchanged.
        if (sSupportFilenamesOld == null) {
            // 未"配置"过！
            return filename;
        }

        // 例如 "/sdcard/akdvr.info" => "akdvr.info"。
        String lastFilename = filename.substring(filename.lastIndexOf("/") + 1);
        Integer pos = sSupportFilenames.get(lastFilename.toLowerCase());
        if(pos == null) {
            // 找不到这种文件。
            return filename;
        }

        String json = null;
        try {
            // For example, a path /sdcard/a.info whose lowercase name maps to 1 yields an object
            // with dvr set to /sdcard/a.info and week set to 1.
            JSONObject jo = new JSONObject();
            jo.put("dvr", filename);
            jo.put("week", pos);
            json = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If building the object threw, the same two fields are written by hand into a JSON
            // string.
            if (json == null) {
                json = "{\"week\":" + pos + ",\"dvr\":\"" + filename + "\"}";
            }
        }
        return json;
    }

    /**
     * 在指定目录下面查询。
     */
    private static String search(File dir, String filename) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Directories with more than eight entries are not scanned at all. A match must be a
            // non-empty regular file whose name equals the wanted one, ignoring case, and the
            // first such file in listing order wins.
            if (files != null && files.length <= 8) {
                for (File f : files) {
                    if (f.isFile() && f.length() > 0
                            && f.getName().equalsIgnoreCase(filename)) {
                        return f.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取文件名。
     * @return 例如 /sdcard/akdvr.info ；找不到返回 null。
     */
    public static String getFilename(Context context, String dir) {
        String filename = null;
        File dd = new File(dir);
        // Returns null when dir is missing. Names are tried in map order. For each name the search
        // checks the app's Android/data folder under dir, then dir itself, then each
        // subdirectory's Android/data folder and the subdirectory itself. The first hit for any
        // name ends the whole search, even if a later name sits in a higher-priority place.
        if (dd.exists() && dd.isDirectory()) {
            // "文件必须存在。"
            for (Map.Entry<String, Integer> entry: sSupportFilenames.entrySet()) {
                String f = entry.getKey();
                File d = null;
                // 第一优先。
                d = new File(dd, "Android/data/" + context.getPackageName());
                filename = search(d, f);
                if(filename != null) {
                    break;
                }

                // 第二优先。
                filename = search(dd, f);
                if(filename != null) {
                    break;
                }

                // 第三优先。
                File[] files = dd.listFiles();
                // Subdirectories are probed only when dir lists at most eight entries, the same
                // limit that search() applies.
                if (files != null && files.length <= 8) {
                    for (File ff : files) {
                        if (ff.isDirectory()) {
                            // 二级。
                            d = new File(ff, "Android/data/" + context.getPackageName());
                            filename = search(d, f);
                            if (filename != null) {
                                break;
                            }

                            // 二级。
                            filename = search(ff, f);
                            if (filename != null) {
                                break;
                            }
                        }
                    }
                    // Carries the inner break out to the outer loop so that later names are not
                    // tried.
                    if (filename != null) {
                        break;
                    }
                }
            }
        }
        return filename;
    }

    /**
     * 获取文件名。
     * @return 所有找到的文件名，例如 /sdcard/akdvr.info ；找不到返回空列表。
     */
    public static ArrayList<String> getFilenames(Context context) {
        ArrayList<String> list = new ArrayList<>();

        // 第一步：把遍历所有可能的目录进行"排序"（依靠 LOST.DIR 修改时间排序，新的在前）。
        ArrayList<String> dirs = new ArrayList<>();
        ArrayList<String> mountedList = getMountedList(context);
        for (String dir : mountedList) {
            // LOST.DIR
            boolean isAdd = false;
            // Insertion sort on the LOST.DIR modification time, newest first. If A's folder has
            // time 100 and B's has 300, B is inserted ahead of A, giving [B, A]. Entries without
            // LOST.DIR are skipped in the comparison, and a volume that finds no older entry is
            // appended at the end.
            File dd = new File(dir + "/LOST.DIR");
            if (dd.exists() && dd.isDirectory()) {
                // 存在这个目录。
                for (int i = 0; i < dirs.size(); i++) {
                    File ddd = new File(dirs.get(i) + "/LOST.DIR");
                    if (ddd.exists() && ddd.isDirectory()) {
                        if (dd.lastModified() > ddd.lastModified()) {
                            // 表明它更"新"，排在前面。
                            dirs.add(i, dir);
                            isAdd = true;
                            break;
                        }
                    }
                }
            }
            if (!isAdd) {
                dirs.add(dir);
            }
        }

        // 第二步：开始按照优先顺序，在排序后的目录中获取 dvr 文件。
        for (String dir : dirs) {
            // Each volume contributes at most one path, so the list never has more entries than
            // there are mounted volumes.
            String filename = getFilename(context, dir);
            if (filename != null) {
                list.add(filename);
            }
        }

        return list;
    }

    /**
     * 获取第一个找到的文件名。
     * @return 例如 /sdcard/akdvr.info ；找不到返回 null。
     */
    public static String getFilename(Context context) {
        // Runs the full scan of every volume and returns the first found path, in the volume order
        // that getFilenames produces.
        ArrayList<String> filenames = getFilenames(context);
        if (!filenames.isEmpty()) {
            return filenames.get(0);
        }
        return null;
    }
}
