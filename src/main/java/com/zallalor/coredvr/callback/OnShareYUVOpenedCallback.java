/*
 * Callback receiving the YUV shared region's descriptor, its total size, and the frame format,
 * rate and dimensions.
 */
package com.zallalor.coredvr.callback;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.IDvr;

public interface OnShareYUVOpenedCallback {
    /**
     * Same order as IDvrListener.onShareYUVOpened.
     */
    void onOpened(IDvr dvr, ParcelFileDescriptor pfd,
                  int size, int fmt, int fps, int width, int height);
}
