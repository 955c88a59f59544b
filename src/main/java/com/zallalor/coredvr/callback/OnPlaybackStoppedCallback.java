/*
 * Callback for the playback stopped event, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnPlaybackStoppedCallback {
    void onStopped(IDvr dvr);
}
