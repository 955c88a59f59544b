/*
 * Callback for a prepared thumbnail download, with the IDvr and url.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadThumbnailPreparedCallback {
    void onPrepared(IDvr dvr, String url);
}
