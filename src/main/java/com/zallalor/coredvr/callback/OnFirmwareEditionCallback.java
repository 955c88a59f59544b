/*
 * Callback delivering the firmware edition string along with its IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnFirmwareEditionCallback {
    void onFirmwareEdition(IDvr dvr, String edition);
}
