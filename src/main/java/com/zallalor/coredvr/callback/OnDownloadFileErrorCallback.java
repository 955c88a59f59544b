/*
 * Callback for a failed file download, passing the IDvr and its url.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadFileErrorCallback {
    void onError(IDvr dvr, String url);
}
