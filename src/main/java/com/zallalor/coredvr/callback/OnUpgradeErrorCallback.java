package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Carries the error code and the JSON detail of a firmware upgrade failure.
 */
public interface OnUpgradeErrorCallback {
    void onError(IDvr dvr, int error, String json);
}
