package com.rmt.camera.live.aidl;

import android.os.ParcelFileDescriptor;

interface CameraLiveCallBack {
    void receiverMemory(in ParcelFileDescriptor parcelFileDescriptor, int buffLength, int imageWidth, int imageHeight);
}
