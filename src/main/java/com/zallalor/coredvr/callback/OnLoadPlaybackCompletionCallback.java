/*
 * Callback delivering the IDvr, a cam number and the MediaItem playlist loaded for it.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MediaItem;

import java.util.List;

public interface OnLoadPlaybackCompletionCallback {
    void onCompletion(IDvr dvr, int cam, List<MediaItem> playlist);
}
