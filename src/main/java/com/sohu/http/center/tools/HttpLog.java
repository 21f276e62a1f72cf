/*
 * Thin wrappers over LogUtils that prefix a fixed tag. Appending "" logs a null message as "null",
 * and the request overload adds the request's string form to the tag.
 */
package com.sohu.http.center.tools;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.sohu.daylily.http.DaylilyRequest;

public class HttpLog {

    private static final String TAG = "HTTP : ";
    
    public static void debug(String msg) {
        LogUtils.d(TAG, msg+"");
    }
    
    public static void debug(DaylilyRequest request, String msg) {
        LogUtils.d(TAG+request, msg+"");
    }
    
    /**
     * Passes the throwable itself so its stack trace is logged, whereas e logs only its string.
     */
    public static void error(Throwable th) {
        LogUtils.e(TAG, th.toString(), th);
    }
    
    public static void e(Throwable th) {
        LogUtils.e(TAG, th.toString());
    }
}
