package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Reports the new video width and height when they change.
 */
public interface OnSizedCallback {
    void onSized(IDvr dvr, int width, int height);
}
