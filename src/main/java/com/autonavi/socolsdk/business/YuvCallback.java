package com.autonavi.socolsdk.business;

import com.autonavi.socol.yuvshare.IYuvCallback;
import com.autonavi.socolsdk.Symevo;

/**
 * Every IYuvCallback call is forwarded unchanged to the Symevo singleton, and nothing is kept here,
 * so frame data and sequence numbers pass straight through.
 */
public class YuvCallback implements IYuvCallback {

    @Override
    public void supportYuvInterface(boolean flag) {
        Symevo.getInstance().supportYuvInterface(flag);
    }

    @Override
    public boolean needCacheFrame(long sequence) {
        return Symevo.getInstance().needCacheFrame(sequence);
    }

    @Override
    public void deliverYuvFrame(int dstWidth, int dstHeight, int dstStrideY, int dstStrideUV, int pixY, int pixUV, int orientation, long sequence) {
        Symevo.getInstance().deliverYuvFrame(dstWidth, dstHeight, dstStrideY, dstStrideUV, pixY, pixUV, orientation, sequence);
    }

    @Override
    public void deliverYuvFrameBytes(byte[] data, int dstWidth, int dstHeight, int dstStrideY, int dstStrideUV, int orientation, long sequence) {
        Symevo.getInstance().deliverYuvFrameBytes(data, dstWidth, dstHeight, dstStrideY, dstStrideUV, orientation, sequence);
    }
}
