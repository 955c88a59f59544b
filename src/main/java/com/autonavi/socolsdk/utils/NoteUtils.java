/*
 * Writes a text note to a file on a single background thread and reads a file back as a list of
 * lines, with a fixed set of placeholder status lines when the file is absent. Both paths do
 * nothing unless external storage is mounted, and both swallow every exception, so a failure shows
 * up only as a missing write or an empty or partial list.
 */
package com.autonavi.socolsdk.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoteUtils {
    /**
     * One worker thread for all writes, so notes are written in the order they were submitted and
     * never at the same time.
     */
    static ExecutorService pool = Executors.newSingleThreadExecutor();

    public static void writeToFile(final String filePath, final String fileName, final String info) {

        // Empty arguments return before anything is queued, so no task is created for them.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(info) || TextUtils.isEmpty(fileName)) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The mount check runs when the task executes, not when writeToFile is called.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File file = new File(filePath);
                        // 如果文件夹不存在
                        if (!file.exists()) {
                            // 创建文件夹
                            file.mkdirs();
                        }

                        File noteFile=new File(filePath+"/"+fileName);
                        if (!noteFile.exists()){

                            noteFile.createNewFile();
                        }

                        // The false flag overwrites, so each call replaces the whole file with one
                        // note; println adds the line separator after the explicit "\r\n".
                        FileWriter fileWriter = new FileWriter(filePath + "/" + fileName, false);
                        PrintWriter pw = new PrintWriter(fileWriter);
                        pw.println(info + "\r\n");
                        pw.close();
                        fileWriter.close();

                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 读取本地文件数据
     *
     * @param filePath
     * @return
     */
    public static List<String> read(String filePath) {
        // Runs synchronously on the caller's thread, unlike writeToFile, and returns an empty list
        // when storage is not mounted.
        List<String> list = new ArrayList<>();
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(filePath);
                if (!file.exists()) {
                    initData(list);
                } else {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    InputStreamReader streamReader = new InputStreamReader(fileInputStream);
                    BufferedReader readerBuffer = new BufferedReader(streamReader);
                    String line = null;
                    while ((line = readerBuffer.readLine()) != null) {
                        // readLine strips terminators and each line gets "\r\n" appended back; a
                        // note "abc" written by writeToFile reads back as ["abc\r\n", "\r\n"] when
                        // the platform separator is "\n", because "\r\n" then "\n" form two line
                        // ends.
                        list.add(line + "\r\n");
                    }
                    fileInputStream.close();
                    streamReader.close();
                    readerBuffer.close();
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Adds one "name:-1:time:\r\n" line per status name, all sharing the single timestamp taken
     * here.
     */
    private static void initData(List<String> list) {
        long time = System.currentTimeMillis();
        list.add("adapter_status:-1:" + time + ":" + "\r\n");
        list.add("video_path_status:-1:" + time + ":" + "\r\n");
        list.add("left_flow:-1:" + time + ":" + "\r\n");
        list.add("gps_status:-1:" + time + ":" + "\r\n");
        list.add("current_time:-1:" + time + ":" + "\r\n");
        list.add("sdcard_status:-1:" + time + ":" + "\r\n");
        list.add("sim_status:-1:" + time + ":" + "\r\n");
        list.add("net_status:-1:" + time + ":" + "\r\n");
        list.add("video_recording:-1:" + time + ":" + "\r\n");
        list.add("register_status:-1:" + time + ":" + "\r\n");
        list.add("symevo_up_trace:-1:" + time + ":" + "\r\n");
        list.add("up_trace_success:-1:" + time + ":" + "\r\n");
        list.add("match_task:-1:" + time + ":" + "\r\n");
        list.add("trl_trace_success:-1:" + time + ":" + "\r\n");
        list.add("task_count:-1:" + time + ":" + "\r\n");
        list.add("intercepting_rid:-1:" + time + ":" + "\r\n");
        list.add("wait_intercept_count:-1:" + time + ":" + "\r\n");
        list.add("match_video_count:-1:" + time + ":" + "\r\n");
        list.add("unlock_rid:-1:" + time + ":" + "\r\n");
        list.add("up_photo_ing:-1:" + time + ":" + "\r\n");
        list.add("flow_over:-1:" + time + ":" + "\r\n");
    }

}
