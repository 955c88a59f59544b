/*
 * Callback receiving the IDvr and the path of a finished video capture.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnCaptureVideoCompletionCallback {
    void onCompletion(IDvr dvr, String path);
}
