/*
 * Tracks recorder files on removable storage and reports them to a Listener as volumes appear and
 * disappear. register() hooks a receiver for media mount and unmount broadcasts, then scans the
 * volumes already mounted and reports each hit through atMounted. Later mounts are searched with
 * DvrFilenameUtils and reported through onMounted, and unmounts are matched against the remembered
 * paths and reported through onUnmounted. unregister() empties the shared list of reported paths.
 */
package com.zallalor.coredvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 后装监听器。
 */
public final class DvrMonitor {
    private static final String PREFIX = "file://";
    private static final String SUFFIX = "/";

    /**
     * Held weakly so the monitor does not keep the context alive; once the context is collected,
     * register() and mount events do nothing.
     */
    private final WeakReference<Context> mWeakContext;
    private final Listener mListener;
    /**
     * Holds the paths reported so far. A path is added when it is found and removed when its
     * volume unmounts.
     */
    private LinkedList<String> list = new LinkedList<>();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                {
                    String path = intent.getDataString();
                    if (path != null && path.startsWith(PREFIX)) {
                        path = path.substring(PREFIX.length()) + SUFFIX;

                        Context c = mWeakContext.get();
                        if (c != null) {
                            String dvr = DvrFilenameUtils.getFilename(c, path);
                            if(dvr != null) {
                                list.add(dvr);
                                mListener.onMounted(dvr);
                            }
                        }
                    }
                }
                break;
                case Intent.ACTION_MEDIA_UNMOUNTED:
                {
                    String path = intent.getDataString();
                    if (path != null && path.startsWith(PREFIX)) {
                        // file:///storage/sdcard/
                        path = path.substring(PREFIX.length()) + SUFFIX;

                        for (String filename : list) {
                            if(filename == null) {
                                continue;
                            }
                            if(filename.startsWith(path)) {
                                // 找到了！
                                list.remove(filename);
                                mListener.onUnmounted(filename);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Both arguments are required; a null for either one throws before any state is set.
     */
    public DvrMonitor(Context context, Listener listener) {
        if(context == null) {
            throw new RuntimeException("context is null.");
        }
        if(listener == null) {
            throw new RuntimeException("listener is null.");
        }
        mWeakContext = new WeakReference<>(context);
        mListener = listener;
    }

    public synchronized void register() {
        Context context = mWeakContext.get();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry file: URIs, so without this data scheme the filter would
            // match none of them.
            filter.addDataScheme("file");
            context.registerReceiver(mReceiver, filter);

            // 找一下。
            find(context);
        }
    }

    public synchronized void unregister() {
        Context context = mWeakContext.get();
        if (context != null) {
            context.unregisterReceiver(mReceiver);
        }
        list.clear();
    }

    /**
     * 查找。
     */
    private void find(Context context) {
        ArrayList<String> filenames = DvrFilenameUtils.getFilenames(context);
        for (String filename : filenames) {
            list.add(filename);
            mListener.atMounted(filename);
        }
    }

    public interface Listener {
        /**
         * 注册时已挂载的存储中找到的文件。
         * @param filename 例如 /sdcard/akdvr.info
         */
        void atMounted(String filename);

        /**
         * 当存储分区有挂载时执行。
         * @param filename 例如 /sdcard/akdvr.info
         */
        void onMounted(String filename);

        /**
         * 当存储分区已卸载时执行。
         * @param filename 例如 /sdcard/akdvr.info
         */
        void onUnmounted(String filename);
    }
}
