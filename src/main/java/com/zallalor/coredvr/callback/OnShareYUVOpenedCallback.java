package com.zallalor.coredvr.callback;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.IDvr;

public interface OnShareYUVOpenedCallback {
    /**
     * Takes width and height before fmt, unlike IDvrListener.onShareYUVOpened.
     */
    void onOpened(IDvr dvr, ParcelFileDescriptor pfd,
                  int width, int height, int fmt, int fps, int size);
}
