/*
 * Blocking fetch contract the cache queues call; BasicNetwork and VideoThumbnailFetcher implement
 * it here.
 */
package com.sohu.daylily.http;

import com.sohu.daylily.http.error.VolleyError;

public interface Network {
    /**
     * 同步发送请求
     */

    NetworkResponseEx fetch(DaylilyRequest request) throws VolleyError;
}
