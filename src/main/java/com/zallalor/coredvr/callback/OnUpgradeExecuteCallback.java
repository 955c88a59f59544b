package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * The firmware file is uploaded and the upgrade may be started.
 */
public interface OnUpgradeExecuteCallback {
    void onExecute(IDvr dvr);
}
