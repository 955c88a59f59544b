/*
 * Callback for a finished thumbnail download, with the IDvr and path.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadThumbnailCompletionCallback {
    void onCompletion(IDvr dvr, String path);
}
