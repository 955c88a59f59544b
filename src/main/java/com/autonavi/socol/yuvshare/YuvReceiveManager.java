/*
 * Creates the receiver chosen by a numeric type code and forwards data-transmission requests to
 * it. start looks up the class in YuvReceiverType, creates it by reflection and starts it. After
 * that, dataTransmission passes calls to that instance.
 */
package com.autonavi.socol.yuvshare;

import android.content.Context;

import com.autonavi.socol.log.AbstractLogger;

//YUV获取管理类
public class YuvReceiveManager {
    private IYuvCallback yuvCallback;
    private AbstractLogger log;
    private Context mContext;
    private IARDataTransmission mARDataTransmission;

    public YuvReceiveManager(Context context, AbstractLogger log,
                             IYuvCallback mCallback, IARDataTransmission mARDataTransmission) {
        this.log = log;
        this.yuvCallback = mCallback;
        this.mContext = context;
        this.mARDataTransmission = mARDataTransmission;
    }

    public void start(int getYuvType) {
        log.i("获取yuv的方式 = " + getYuvType);
        // Returns null for a code that is not listed, and start then returns without logging
        // anything more.
        Class<?> clazz = YuvReceiverType.getReceiverClass(getYuvType);

        if (clazz == null) {
            return;
        }

        try {
            // newInstance needs a public no-argument constructor. Any exception is printed and
            // swallowed. If the cast works but start throws, the field still holds the new
            // instance.
            yuvServerConnection = (IYuvServerConnection) clazz.newInstance();
            yuvServerConnection.start(mContext, log, yuvCallback, mARDataTransmission);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dataTransmission(int offset, int length, int rotate, int width, int height) {
        if (yuvServerConnection == null) {
            log.i("yuvServerConnection == ");
            return;
        }
        yuvServerConnection.dataTransmission(offset, length, rotate, width, height);
    }

    /**
     * Set only by start. Calling start again replaces it without stopping the previous receiver.
     */
    IYuvServerConnection yuvServerConnection = null;

}
