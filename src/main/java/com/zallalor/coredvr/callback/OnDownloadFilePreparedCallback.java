/*
 * Callback for a file download being prepared, with the IDvr and url.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDownloadFilePreparedCallback {
    void onPrepared(IDvr dvr, String url);
}
