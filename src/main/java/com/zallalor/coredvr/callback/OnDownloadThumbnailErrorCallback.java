/*
 * Callback for a failed thumbnail download, with the IDvr and url.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadThumbnailErrorCallback {
    void onError(IDvr dvr, String url);
}
