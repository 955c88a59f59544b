/*
 * Logs calls to Logcat. wrap() returns a dynamic proxy that records each call's thread, target
 * class, method, arguments and result. The static v, d, i, w and e helpers format a caller, a
 * stack label and an argument array through message() at the matching Log priority. Bean renders
 * name = value pairs and prints arrays by their contents.
 */
package com.zallalor.coredvr;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public final class Wrapper {

    private static final String TAG = "wrap";

    /**
     * The proxy implements only the interfaces the target's own class declares, not those
     * inherited from a superclass, so it must be used through one of them. A null target throws at
     * getClass().
     */
    public static <T> T wrap(T target) {
        T wrapped = (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(), (proxy, method, args) -> {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("@[").append(Thread.currentThread().getName()).append("] ");
                sb.append(target.getClass().getName()).append("#").append(method.getName()).append("\n");
                // args is null for methods without parameters, which prints as null. hashCode,
                // equals and toString on the proxy also pass through here and are logged.
                sb.append(Arrays.toString(args));
                // Exceptions from the target arrive wrapped in InvocationTargetException; the
                // rethrow below unwraps them, so the caller gets the target's own exception.
                Object rs = method.invoke(target, args);
                sb.append("(").append(rs).append(")");
                return rs;

            } catch (Throwable e) {
                throw e instanceof InvocationTargetException ? e.getCause() : e;

            } finally {
                // Runs on failure too, so a throwing call is logged with its arguments but no
                // result.
                Log.d(TAG, sb.toString());
            }
        });
        return wrapped;
    }

    /**
     * For example, a caller of class a.B, stack "run:" and src {1, "x"} on thread main give
     * "@[main] a.B#run: [1, x]". Without the trailing colon a newline replaces the space, and a
     * null src leaves nothing after it.
     */
    private static String message(Object object, String stack, Object[] src) {
        StringBuilder sb = new StringBuilder();
        sb.append("@[").append(Thread.currentThread().getName()).append("] ");
        sb.append((object == null) ? "" : object.getClass().getName()).append("#").append(stack);
        sb.append((stack != null && stack.endsWith(":")) ? " " : "\n");
        if (src != null) {
            sb.append(Arrays.toString(src));
        }
        return sb.toString();
    }

    public static void v(String TAG, Object caller, String stack, Object[] src) {
        String message = message(caller, stack, src);
        Log.v(TAG, message);
    }

    public static void d(String TAG, Object caller, String stack, Object[] src) {
        String message = message(caller, stack, src);
        Log.d(TAG, message);
    }

    public static void i(String TAG, Object caller, String stack, Object[] src) {
        String message = message(caller, stack, src);
        Log.i(TAG, message);
    }

    public static void w(String TAG, Object caller, String stack, Object[] src) {
        String message = message(caller, stack, src);
        Log.w(TAG, message);
    }

    public static void e(String TAG, Object caller, String stack, Object[] src) {
        String message = message(caller, stack, src);
        Log.e(TAG, message);
    }

    public static final class Bean {
        private String name;
        private Object value;

        public Bean(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append(" = ");
            if (value != null) {
                // Wrapped in an Object[] so that primitive arrays such as int[] print too; the
                // outer brackets are cut off.
                if (value.getClass().isArray()) {
                    String s = Arrays.deepToString(new Object[] {value});
                    // For example, name ids and value new int[]{1, 2}: deepToString gives [[1,
                    // 2]], cutting the ends leaves [1, 2], and the result is ids = [1, 2].
                    sb.append(s, 1, s.length() - 1);
                } else {
                    sb.append(value.toString());
                }
            } else {
                sb.append("null");
            }
            return sb.toString();
        }

    }
}
