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
    public void deliverYuvFrame(int fd, int offset, int length, int rotate, int width, int height, int flag, long timestamp) {
        Symevo.getInstance().deliverYuvFrame(fd, offset, length, rotate, width, height, flag, timestamp);
    }

    @Override
    public void deliverYuvFrameBytes(byte[] bytes, int length, int rotate, int width, int height, int flag, long timestamp) {
        Symevo.getInstance().deliverYuvFrameBytes(bytes, length, rotate, width, height, flag, timestamp);
    }
}
