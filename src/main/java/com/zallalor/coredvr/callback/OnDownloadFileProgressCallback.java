package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Same s, e order as IDvrListener.onDownloadFileProgress.
 */
public interface OnDownloadFileProgressCallback {
    void onProgress(IDvr dvr, int s, int e);
}
