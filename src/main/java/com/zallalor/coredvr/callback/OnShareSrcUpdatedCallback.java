package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnShareSrcUpdatedCallback {
    /**
     * Carries the frame bytes plus header fields such as size and timestamp.
     */
    void onUpdated(IDvr dvr,
                   byte[] buffer, int width, int height, int fmt, int fps, int size, long timestamp);
}
