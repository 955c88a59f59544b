package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The arguments are ordered what then status, as in IDvrListener.
 */
public interface OnDvrRecordingCallback {
    void onDvrRecording(IDvr dvr, int what, int status);
}
