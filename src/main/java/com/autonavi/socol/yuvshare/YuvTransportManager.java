/*
 * Passes frame and capability calls on to an optional IYuvCallback held by each instance. Each
 * forward does nothing when the callback is null. It also keeps one static server connection,
 * shared by all instances, that static startYuvFrame and stopYuvFrame use to restart or stop
 * frames.
 */
package com.autonavi.socol.yuvshare;

//YUV传输管理类
public class YuvTransportManager {
    public  IYuvCallback yuvCallback;

    public void setYuvCallback(IYuvCallback mCallback) {
        this.yuvCallback = mCallback;
    }

    public void supportYuvInterface(boolean isYuvInterface) {
        if (yuvCallback != null) {
            yuvCallback.supportYuvInterface(isYuvInterface);
        }
    }

    /**
     * Returns false when no callback is set, so receivers skip the frame rather than deliver it.
     */
    public  boolean needCacheFrame(long timeStamp) {
        if (yuvCallback == null) {
            return false;
        }
        return yuvCallback.needCacheFrame(timeStamp);
    }

    public  void deliverYuvFrame(int fd,
                                 int offset, int length,
                                 int rotate, int width,
                                 int height, int flag, long timeStamp) {
        if (yuvCallback != null) {
            yuvCallback.deliverYuvFrame(fd, offset, length, rotate, width, height, flag, timeStamp);
        }
    }

    public  void deliverYuvFrameBytes(byte[] data,
                                      int length, int rotate,
                                      int width, int height,
                                      int flag,long timeStamp) {
        if (yuvCallback != null) {
            yuvCallback.deliverYuvFrameBytes(data, length, rotate, width, height, flag, timeStamp);
        }
    }


    /**
     * This is an instance method, but it writes the static field, so the last receiver to call it
     * is used by every manager.
     */
    public  void setYuvServerConnection(IYuvServerConnection yuvServerConnection) {
        YuvTransportManager.mYuvServerConnection = yuvServerConnection;
    }

    /**
     * Synchronized on the class, so a start and a stop through this manager never overlap. It does
     * nothing until a connection has been set.
     */
    synchronized public  static void startYuvFrame() {
        if (mYuvServerConnection != null) {
            mYuvServerConnection.reStartYuvFrame();
        }
    }

    synchronized public  static void stopYuvFrame() {
        if (mYuvServerConnection != null) {
            mYuvServerConnection.stopYuvFrame();
        }
    }

    public static  IYuvServerConnection mYuvServerConnection;
}
