/*
 * Callback for TF card formatting being prepared, taking the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnFormatTFPreparedCallback {
    void onPrepared(IDvr dvr);
}
