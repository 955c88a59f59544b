package com.autonavi.socol;

interface ISocolAidlCallback {
    void extraInterface(String extra);
    void onPictureUpload();
    void onPictureUploadFinish(int result);
    void onCloseSymevoService();
    void setSymevoRunning(boolean running);
    void setVideoFlag(boolean isVideoGood);
    void onRequestUnbindSymevo();
}
