/*
 * Forwards every logging call inherited from Logger to the shared LogManager, which queues a
 * LogData record for its background writer thread. debug and info both record at LOGGER_INFO, so
 * they land in the main log file. warn records at LOGGER_WARNING and error at LOGGR_ERROR, which
 * goes to the separate error file.
 */
package com.autonavi.socolsdk.log;

import com.autonavi.plugin.PluginManager;

/**
 * @ Description:调试工具
 */
public class Log extends Logger {

    public static final boolean IWLOG = true;

    public Log(String className) {
        super(className);
    }

    @Override
    protected void debug(String message) {
        // Each call fetches the singleton. The plugin context passed here only matters on the very
        // first call, which creates the manager and binds its handler to that context.
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_INFO, mModelName, message));

    }

    @Override
    protected void error(String message) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGR_ERROR, mModelName, message));
    }

    @Override
    protected void info(String message) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_INFO, mModelName, message));
    }

    @Override
    protected void warn(String message) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_WARNING, mModelName, message));

    }

    @Override
    protected void debug(String message, Throwable throwable) {
        // The Throwable overloads keep the same level as their one-argument twin and append a
        // newline plus the stack trace text, so one record holds both.
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_INFO, mModelName, message + "\n" + android.util.Log.getStackTraceString(throwable)));
    }

    @Override
    protected void error(String message, Throwable throwable) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGR_ERROR, mModelName, message + "\n" + android.util.Log.getStackTraceString(throwable)));
    }

    @Override
    protected void info(String message, Throwable throwable) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_INFO, mModelName, message + "\n" + android.util.Log.getStackTraceString(throwable)));
    }

    @Override
    protected void warn(String message, Throwable throwable) {
        LogManager.getInstance(PluginManager.getPluginContext()).recordLog(new LogData(LogManager.LOGGER_WARNING, mModelName, message + "\n" + android.util.Log.getStackTraceString(throwable)));
    }
}
