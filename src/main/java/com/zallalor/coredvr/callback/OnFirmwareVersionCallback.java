/*
 * Callback delivering the firmware version string along with its IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnFirmwareVersionCallback {
    void onFirmwareVersion(IDvr dvr, String version);
}
