package com.sohu.daylily.http.util;

import android.util.LruCache;

/**
 * 限定总大小的LRU缓存，子类通过sizeOf给出每个元素的大小
 *
 * @param <K> key
 * @param <V> value
 */
public class SizeLimitedCache<K, V> extends LruCache<K, V> {

    public SizeLimitedCache(int maxSize) {
        super(maxSize);
    }

    public void clear() {
        evictAll();
    }
}
