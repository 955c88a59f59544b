/*
 * Callback for the Src shared stream closing, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnShareSrcClosedCallback {
    void onClosed(IDvr dvr);
}
