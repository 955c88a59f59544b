/*
 * Callback delivering the IDvr, a cam number, a long timestamp and a ReviewItem.
 */
package com.zallalor.coredvr.callback;

import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.ReviewItem;

public interface OnReviewHistoryCallback {
    void onReviewHistory(IDvr dvr, int cam, long timestamp, ReviewItem item);
}
