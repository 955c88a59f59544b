/*
 * Callback for the playback paused event, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnPlaybackPausedCallback {
    void onPaused(IDvr dvr);
}
