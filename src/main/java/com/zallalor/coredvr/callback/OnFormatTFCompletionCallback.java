/*
 * Callback for the end of TF card formatting, taking the IDvr.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

public interface OnFormatTFCompletionCallback {
    void onCompletion(IDvr dvr);
}
