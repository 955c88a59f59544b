/*
 * Single-method callback for the connected event, taking only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnConnectedCallback {
    void onConnect(IDvr dvr);
}
