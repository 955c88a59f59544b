package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The device waits for the firmware upgrade file.
 */
public interface OnUpgradeReadyCallback {
    void onReady(IDvr dvr);
}
