/*
 * Callback for a playback load error, with the IDvr and cam.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnLoadPlaybackErrorCallback {
    void onError(IDvr dvr, int cam);
}
