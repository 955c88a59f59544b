package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Download progress of the file: position of max, as IDvrListener.onDownloadFileProgress.
 */
public interface OnDownloadFileProgressCallback {
    void onProgress(IDvr dvr, int position, int max);
}
