/*
 * Callback delivering the IDvr with a DvrStatus, named info here.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.IDvr;

public interface OnDvrStatusCallback {
    void onDvrStatus(IDvr dvr, DvrStatus info);
}
