/*
 * Wraps android.util.Log behind a global on/off flag, sending each message under the single tag
 * nxExtractDelegatorKit with the caller's tag folded into the text.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.utils;

import android.util.Log;

/**
 * <pre>
 *     TODO: 封装有关日志打印
 * <pre/>
 * <p>
 */
public class LogUtil {


    /**
     * 日志TAG
     */
    public static final String TAG = "nxExtractDelegatorKit";

    /**
     * Starts enabled. openDebugLog only sets it to true, and each logging method checks it before
     * writing.
     */
    private static boolean LOG_DEBUG_SWITCH = true;

    public static void openDebugLog() {
        LOG_DEBUG_SWITCH = true;
    }

    public static void i(String tag, String msg) {
        if (LOG_DEBUG_SWITCH)
            Log.i(TAG, "[" + tag + "] msg : " + msg);
    }

    public static void v(String tag, String msg) {
        if (LOG_DEBUG_SWITCH)
            Log.v(TAG, "[" + tag + "] msg : " + msg);
    }

    public static void e(String tag, String msg) {

        if (LOG_DEBUG_SWITCH)
            Log.e(TAG, "[" + tag + "] msg : " + msg);
    }

    public static void w(String tag, String msg) {
        // Unlike the other levels, the caller's tag is appended to the Android tag and the message
        // is passed without a prefix.
        if (LOG_DEBUG_SWITCH)
            Log.w(TAG + "_" + tag, msg);
    }

    public static void d(String tag, String msg) {
        if (LOG_DEBUG_SWITCH)
            Log.d(TAG, "[" + tag + "] msg : " + msg);
    }

}
