/*
 * Callback for the YUV shared stream closing, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnShareYUVClosedCallback {
    void onClosed(IDvr dvr);
}
