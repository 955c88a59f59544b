package com.autonavi.socol;

import android.os.ParcelFileDescriptor;
import com.autonavi.socol.IDataTransmissionCallback;

interface IDataInterface {
    void init(int width, int height, boolean activeMode);
    void unInit();
    void start();
    void stop();
    ParcelFileDescriptor getParcelFileDescriptor();
    int getParcelFileLength();
    void setFrameRate(int frame);
    void setDataTransmissionCallback(IDataTransmissionCallback callback);
    void readData();
}
