package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnShareSrcUpdatedCallback {
    /**
     * Carries the frame body, the n bytes read, and the header fields.
     */
    void onUpdated(IDvr dvr,
                   byte[] buffer, int n, int fmt, int fps, int width, int height, long timestamp);
}
