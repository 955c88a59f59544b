/*
 * Callback for the exception event, carrying only the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnExceptionCallback {
    void onException(IDvr dvr);
}
