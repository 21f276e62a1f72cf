/*
 * Stand-in for the LogUtils of the common toolbox SDK that this library was written against; no
 * registry serves that SDK. Only the members the library calls, over android.util.Log.
 */
package com.android.sohu.sdk.common.toolbox;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
