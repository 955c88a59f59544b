package com.autonavi.socol;

import com.autonavi.socol.IDataInterface;
import com.autonavi.socol.ISocolAidlCallback;
import com.autonavi.socol.ISocolAidlStartSocolCallback;

interface ISocolAidlInterface {
    void registerPhone(String uuid, String channelId);
    void logon(String channelId, String apiKey, String userId);
    void logout();
    void notifyBusy();
    void notifyBusyEnd();
    void inputSymevoTask(String message);
    void registerCallback(ISocolAidlCallback callback);
    void unregisterCallback(ISocolAidlCallback callback);
    void extraInterface(String extra);
    void onUploadPictureRequestResult(int code, int notifySum);
    void setDataInterface(IDataInterface dInterface);
    void dataTransmission(int offset, int length, int rotate, int width, int height);
    int getSymevoVersion();
    void startSymevo(ISocolAidlStartSocolCallback callback);
}
