package com.autonavi.socol.log;

/**
 * The logger the frame receivers are handed; com.autonavi.socolsdk.log.Logger implements it.
 */
public abstract class AbstractLogger {

    public abstract void i(String msg);
}
