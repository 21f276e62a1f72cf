package com.sohu.daylily.http.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 请求日志：调试信息与请求各阶段的耗时记录
 */
public class VolleyLog {
    public static final String TAG = "Daylily";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Collects the named steps of one request with their times, and logs them with the total
     * time when the request finishes.
     */
    public static class MarkerLog {
        /** Markers are only kept while verbose logging is on for the tag. */
        public static final boolean ENABLED = Log.isLoggable(TAG, Log.VERBOSE);

        private final List<String> names = new ArrayList<String>();
        private final List<Long> threadIds = new ArrayList<Long>();
        private final List<Long> times = new ArrayList<Long>();

        public synchronized void add(String name, long threadId) {
            names.add(name);
            threadIds.add(threadId);
            times.add(SystemClock.elapsedRealtime());
        }

        /** Called after at least one marker was added. */
        public synchronized void finish(String header) {
            long start = times.get(0);
            d("(%-4d ms) %s", times.get(times.size() - 1) - start, header);
            long previous = start;
            for (int i = 0; i < names.size(); i++) {
                d("(+%-4d) [%2d] %s", times.get(i) - previous, threadIds.get(i), names.get(i));
                previous = times.get(i);
            }
        }
    }
}
