package com.autonavi.socol;

import android.os.ParcelFileDescriptor;
import com.autonavi.socol.IAidlDataCallback;

interface ISocolYuvAidlInterface {
    void init(int width, int height, int frameRate);
    ParcelFileDescriptor getParcelFileDescriptor();
    int getParcelFileLength();
    void setCallback(IAidlDataCallback callback);
    void setStatus(int status);
}
