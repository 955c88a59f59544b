/*
 * Abstract base for tagged loggers. Subclasses supply the eight debug/info/warn/error sinks, and
 * the public d, i, w and e methods prefix each message with the instance tag. getLogger creates a
 * new instance on every call: from the class passed to registerLogger if one is set and can be
 * instantiated, otherwise a Log. Registration affects only loggers created after it, because
 * existing instances keep the type they were built with.
 */
package com.autonavi.socolsdk.log;

import com.autonavi.socol.log.AbstractLogger;

/**
 * 日志输出类
 */
public abstract class Logger extends AbstractLogger {

    public static final boolean ISLOG = true;
    public static final boolean CREATE_LOG_FILE = true;

    public static final String TAG = null;
    public static final String LINE = "--->";

    /**
     * Through getLogger this is the bracketed tag; the one-argument constructor stores its
     * argument as given, in both mTag and mModelName.
     */
    private String mTag;
    public String mModelName;
    /**
     * Static, so one registration applies to all later getLogger calls until unregisterLogger
     * clears it.
     */
    private static Class<? extends Logger> mLoggerClass = null;

    public Logger() {
    }

    public Logger(String tag) {
        mTag = tag;
        mModelName = tag;
    }

    /**
     * The class is created by reflection through newInstance, so it needs an accessible
     * no-argument constructor.
     */
    public static void registerLogger(Class<? extends Logger> loggerClass) {
        mLoggerClass = loggerClass;
    }

    public static void unregisterLogger() {
        mLoggerClass = null;
    }

    /**
     * 根据Model的名字，来获取Logger实例
     *
     * @param model  Model的名字
     * @return Logger 实例
     */
    public static Logger getLogger(String model) {
        // The tag wraps the model name, e.g. "SymevoRequest" becomes "[SymevoRequest]". mModelName
        // keeps the bare name.
        String tag = "[" + model + "]";
        Logger logger = null;
        if (mLoggerClass != null) {
            try {
                // If newInstance throws InstantiationException or IllegalAccessException, the
                // error is printed and logger stays null, so the Log fallback below is used.
                logger = mLoggerClass.newInstance();
                logger.mTag = tag;
                logger.mModelName = model;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (logger == null) {
            logger = new Log(tag);
            // Set after construction so mModelName holds the bare model name, whatever the
            // constructor assigned.
            logger.mModelName = model;
        }
        return logger;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Messages take the form tag + "--->" + msg, e.g. "[SymevoRequest]--->text".
     */
    public void d(String msg) {
        debug(mTag + LINE + msg);
    }

    /**
     * This overrides AbstractLogger's i, so callers holding an AbstractLogger reference also get
     * the tag prefix.
     */
    @Override
    public void i(String msg) {
        info(mTag + LINE + msg);
    }

    public void w(String msg) {
        warn(mTag + LINE + msg);
    }

    public void e(String msg) {
        error(mTag + LINE + msg);
    }
    public void d(String msg, Throwable tr) {
        debug(mTag + LINE + msg, tr);
    }

    public void i(String msg, Throwable tr) {
        info(mTag + LINE + msg, tr);
    }

    /**
     * Passes msg straight to info, without the tag or the "--->" separator.
     */
    public void tool_i(String msg) {
        info(msg);
    }

    public void w(String msg, Throwable tr) {
        warn(mTag + LINE + msg, tr);
    }

    public void e(String msg, Throwable tr) {
        error(mTag + LINE + msg, tr);
    }

    protected abstract void debug(String msg);

    protected abstract void debug(String msg, Throwable tr);

    protected abstract void info(String msg);

    protected abstract void info(String msg, Throwable tr);

    protected abstract void warn(String msg);

    protected abstract void warn(String msg, Throwable tr);

    protected abstract void error(String msg);

    protected abstract void error(String msg, Throwable tr);

}
