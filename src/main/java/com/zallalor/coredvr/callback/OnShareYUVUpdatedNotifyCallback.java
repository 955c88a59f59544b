package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Carries only the IDvr; called instead of OnShareYUVUpdatedCallback when that one is unset.
 */
public interface OnShareYUVUpdatedNotifyCallback {
    void onUpdatedNotify(IDvr dvr);
}
