package com.autonavi.socol;

interface IDataTransmissionCallback {
    void callback(int offset, int length, int rotate, int width, int height);
}
