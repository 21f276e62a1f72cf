/*
 * Stand-in for the StringUtils of the common toolbox SDK that this library was written against;
 * no registry serves that SDK. Only the members the library calls.
 */
package com.android.sohu.sdk.common.toolbox;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
