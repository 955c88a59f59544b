package com.autonavi.socol;

interface IDataTransmissionCallback {
    void callback(int callbackEvent, int error, int width, int height, int time);
}
