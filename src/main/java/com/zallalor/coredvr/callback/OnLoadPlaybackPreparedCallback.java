/*
 * Callback for a prepared playback load, with the IDvr and cam.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnLoadPlaybackPreparedCallback {
    void onPrepared(IDvr dvr, int cam);
}
