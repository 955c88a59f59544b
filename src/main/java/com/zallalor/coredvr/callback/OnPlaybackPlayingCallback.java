package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The index and time arguments follow the listener's onPlaybackPlaying order.
 */
public interface OnPlaybackPlayingCallback {
    void onPlaying(IDvr dvr, int index, int time);
}
