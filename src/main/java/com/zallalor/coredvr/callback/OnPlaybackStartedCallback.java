/*
 * Callback for the playback started event, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnPlaybackStartedCallback {
    void onStarted(IDvr dvr);
}
