/*
 * Callback delivering the IDvr together with a DvrSettings object.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.IDvr;

public interface OnDvrSettingsCallback {
    void onDvrSettings(IDvr dvr, DvrSettings settings);
}
