/*
 * Serves as the service connection for ShouqiReceiver. On connect it fetches a memory descriptor
 * for camera 0, reports YUV support according to whether one came back, and registers a callback
 * that forwards each frame the service announces to deliverYuvFrame. Disconnection is handed to
 * the owning callback, which decides whether to rebind.
 */
package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.socol.log.AbstractLogger;
import com.rmt.camera.live.aidl.CameraLive;
import com.rmt.camera.live.aidl.CameraLiveCallBack;

/**
 * 功能：1.获取共享内存句柄 2.注册回调 3.调用YuvTransportManager deliverYuvFrame方法
 */
public class ShouqiServiceConnection implements ServiceConnection {

    // camera  id
    private final int CAMERA_ID = 0;
    /**
     * The owner to notify on disconnect; ShouqiReceiver passes itself.
     */
    private IServiceConnectionCallback mIServiceConnectionCallback;
    private AbstractLogger log;
    private ParcelFileDescriptor fileDescriptor;
    private CameraLiveCallBack cameraLiveCallBack;
    private YuvTransportManager yuvTransportManager;

    public ShouqiServiceConnection(IServiceConnectionCallback mIServiceConnectionCallback, AbstractLogger log, YuvTransportManager yuvTransportManager) {
        this.mIServiceConnectionCallback = mIServiceConnectionCallback;
        this.log = log;
        this.yuvTransportManager = yuvTransportManager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            final CameraLive mCameraLive = CameraLive.Stub.asInterface(service);
            // Every call to the service passes CAMERA_ID, which is 0.
            fileDescriptor = mCameraLive.getCameraMemoryFileDescriptor(CAMERA_ID);
            if (null == fileDescriptor) {
                log.i("fileDescriptor == null");
                // Without a descriptor no callback is registered, so support stays off.
                yuvTransportManager.supportYuvInterface(false);
                return;
            } else {
                log.i("fileDescriptor 获取成功");
                yuvTransportManager.supportYuvInterface(true);
            }

            // The memory size is only logged; frame lengths come from each callback.
            final int length = mCameraLive.getMemoryFileSize(CAMERA_ID);
            log.i("onServiceConnected length=" + length);
            cameraLiveCallBack = new CameraLiveCallBack.Stub() {
                @Override
                public void receiverMemory(ParcelFileDescriptor parcelFileDescriptor, int buffLength,
                                           int imageWidth, int imageHeight) throws RemoteException {
                    // Each frame carries its own descriptor, length and size; CAMERA_ID, 0, fills
                    // the second argument, and the fourth and seventh are fixed at 1.
                    yuvTransportManager
                            .deliverYuvFrame(parcelFileDescriptor.getFd(), CAMERA_ID, buffLength,
                                    1,
                                    imageWidth, imageHeight,
                                    1,
                                    System.currentTimeMillis());
                }
            };
            // Any exception during setup is logged, leaving the state wherever it stopped.
            mCameraLive.registerCameraLive(CAMERA_ID, cameraLiveCallBack);
        } catch (Exception e) {
            log.i("onServiceConnected failed: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The owner is told first; it unbinds and may schedule a rebind.
        mIServiceConnectionCallback.onDisconnected();
        log.i("onServiceDisconnected:" + name.getPackageName());
    }
}
