/*
 * Callback for a finished file download, passing the IDvr and a path.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadFileCompletionCallback {
    void onCompletion(IDvr dvr, String path);
}
