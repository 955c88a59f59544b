/*
 * Callback receiving the IDvr and the path of a finished MJPEG capture.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnCaptureMjpegCompletionCallback {
    void onCompletion(IDvr dvr, String path);
}
