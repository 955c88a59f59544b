package com.autonavi.socol;

interface IAidlDataCallback {
    void callback(int offset, int length, int rotate, int width, int height);
}
