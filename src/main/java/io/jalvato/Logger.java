/*
 * Thin static wrappers that send all of the library's log output to android.util.Log under one
 * tag.
 */
package io.jalvato;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log under the tag "JalvaTo".
 */
public class Logger {
    private static final String TAG = "JalvaTo";

    /**
     * Formats the message with String.format before writing it at debug level.
     */
    public static void d(String format, Object... args) {
        // Every message goes through String.format, even with no args, so a literal percent sign
        // must be written as %%.
        Log.d(TAG, String.format(format, args));
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
