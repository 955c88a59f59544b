/*
 * Holds one queued log record: level code, source module name and message text, as used by
 * LogManager.
 */
package com.autonavi.socolsdk.log;

public class LogData {

    public int type;

    public String modelName;

    public String info;

    public long time;

    public LogData(int type, String modelName, String info) {
        this.type = type;
        this.modelName = modelName;
        this.info = info;
    }
}
