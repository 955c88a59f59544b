package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;

/**
 * Upload progress of the firmware file: position of max.
 */
public interface OnUpgradeUploadCallback {
    void onUpload(IDvr dvr, int position, int max);
}
