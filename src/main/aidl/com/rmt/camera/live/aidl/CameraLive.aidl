package com.rmt.camera.live.aidl;

import android.os.ParcelFileDescriptor;
import com.rmt.camera.live.aidl.CameraLiveCallBack;

interface CameraLive {
    ParcelFileDescriptor getCameraMemoryFileDescriptor(int cameraId);
    int getMemoryFileSize(int cameraId);
    void registerCameraLive(int cameraId, CameraLiveCallBack callback);
}
