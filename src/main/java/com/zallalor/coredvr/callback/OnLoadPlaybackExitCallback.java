/*
 * Callback for a playback load exiting early, with the IDvr and cam.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnLoadPlaybackExitCallback {
    void onExit(IDvr dvr, int cam);
}
