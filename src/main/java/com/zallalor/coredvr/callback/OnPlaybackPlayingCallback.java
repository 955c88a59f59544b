package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The ms and total arguments follow the listener's onPlaybackPlaying order.
 */
public interface OnPlaybackPlayingCallback {
    void onPlaying(IDvr dvr, int ms, int total);
}
