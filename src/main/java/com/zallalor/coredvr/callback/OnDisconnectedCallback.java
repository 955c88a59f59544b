/*
 * Single-method callback for the disconnected event, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnDisconnectedCallback {
    void onDisconnected(IDvr dvr);
}
