/*
 * Binds to a camera live service and leaves descriptor handling and frame delivery to
 * ShouqiServiceConnection, which calls onDisconnected when the service drops. Each disconnect
 * unbinds and, for the first ten, schedules a rebind 30 seconds later through a handler on the
 * main looper.
 */
package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.autonavi.socol.log.AbstractLogger;

/**
 * 功能：1.连接服务端 2.服务端断开后重连
 */
public class ShouqiReceiver extends BaseYuvReceiver implements
        IServiceConnectionCallback {

    // 服务端主动断开连接后，重连的次数
    private static int mServiceConnectionRetryCount = 0;
    // 服务端主动断开连接后，重连的间隔时间30s
    private static final int SERVICE_CONNECTION_RETRY_INTERVAL = 30000;
    private ShouqiServiceConnection mShouqiServiceConnection;
    /**
     * Created in start, so onDisconnected relies on start having run first.
     */
    Handler handler = null;
    // 服务端主动连接断开后，最大重连次数
    private static final int SERVICE_CONNECTION_RETRY_COUNT = 10;
    /**
     * 重新绑定服务的消息
     */
    private static final int TAG_CONNECTYUVSERVICE_MSG = 4;

    @Override
    public void start(final Context context, final AbstractLogger log,
                      final IYuvCallback yuvCallback, final IARDataTransmission ardataTransmission) {
        super.start(context, log, yuvCallback, ardataTransmission);
        // The handler rebinds when TAG_CONNECTYUVSERVICE_MSG arrives on the main looper; start
        // binds first.
        handler = new Handler(mContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TAG_CONNECTYUVSERVICE_MSG:
                        bindShouqiService();
                        break;
                    default:
                        break;
                }
            }

        };
        bindShouqiService();
    }

    private void bindShouqiService() {
        // 连接服务端
        ComponentName comp = new ComponentName("com.android.systemui",
                "com.rmt.camera.live.aidl.CameraLiveService");
        Intent intentService = new Intent();
        intentService.setComponent(comp);
        log.i("bind service com.rmt.camera.live.aidl.CameraLiveService!");
        // A new connection object is made on every bind, so onDisconnected unbinds whichever one
        // was bound last.
        mShouqiServiceConnection = new ShouqiServiceConnection(this, log,
                yuvTransportManager);
        mContext.bindService(intentService, mShouqiServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDisconnected() {
        if (null != mShouqiServiceConnection) {
            mContext.unbindService(mShouqiServiceConnection);
        }
        // The counter is static and nothing here resets it, so it counts across instances and
        // reconnections; from the 11th disconnect on, only the log line runs.
        mServiceConnectionRetryCount++;
        if (mServiceConnectionRetryCount <= SERVICE_CONNECTION_RETRY_COUNT) {
            handler.sendEmptyMessageDelayed(TAG_CONNECTYUVSERVICE_MSG,
                    SERVICE_CONNECTION_RETRY_INTERVAL);
        }
        log.i("服务yuv service主动断开,重试次数为:" + mServiceConnectionRetryCount);
    }

    @Override
    public void reStartYuvFrame() {
    }

    @Override
    public void stopYuvFrame() {
    }
}
