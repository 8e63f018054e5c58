/*
 * Thin wrapper over android.util.Log. Each level method turns its values into one message through
 * join and logs it under the caller's tag, while printStacktrace logs a throwable's full trace
 * under the fixed LogX tag.
 */
package com.ralleza.androidhost.base.log;

import android.util.Log;

/**
 * Log helper: the first value is the tag, the rest are joined with spaces into the message.
 */
public class LogX {

    private static final String TAG = "LogX";

    public static void e(String tag, Object... values) {
        Log.e(tag, join(values));
    }

    public static void d(String tag, Object... values) {
        Log.d(tag, join(values));
    }

    public static void w(String tag, Object... values) {
        Log.w(tag, join(values));
    }

    public static void printStacktrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    /**
     * For example, the values "a", null and 3 give "a null 3", and no values give an empty
     * message.
     */
    private static String join(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
