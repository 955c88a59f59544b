package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The arguments are ordered state then time, as in IDvrListener.
 */
public interface OnDvrRecordingCallback {
    void onDvrRecording(IDvr dvr, int state, int time);
}
