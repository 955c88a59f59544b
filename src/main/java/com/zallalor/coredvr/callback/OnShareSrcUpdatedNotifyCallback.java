/*
 * Notification-only counterpart of OnShareSrcUpdatedCallback, passing the IDvr without frame data.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnShareSrcUpdatedNotifyCallback {
    void onUpdatedNotify(IDvr dvr);
}
