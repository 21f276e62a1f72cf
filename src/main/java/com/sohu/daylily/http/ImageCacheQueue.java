/*
 * Specializes the cache queue for bitmaps. Its workers first look in an in-memory LRU bitmap
 * cache, then ask the request's cache listener for a stored Bitmap. After a network fetch they
 * trim the disk cache, save through the listener and add the bitmap to the memory cache. Entries
 * are keyed by the request's cache path when it is non-empty, else by its cache key, and the same
 * rule is used on read and write. The request queue is built with this object as its eviction
 * listener, so an evicted request gets a failure callback.
 */
package com.sohu.daylily.http;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.sohu.sdk.common.toolbox.ImageUtils;
import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.sohu.daylily.http.util.BitmapLruCache;
import com.sohu.daylily.http.util.BoundedEvictingQueue;
import com.sohu.daylily.interfaces.EvictionListener;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.http.center.CacheReturnData;
import com.sohu.http.center.ErrorType;
import com.sohu.http.center.tools.CacheUtils;
import com.sohu.http.center.tools.HttpLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageCacheQueue extends DataCacheQueue implements EvictionListener {


    /**
     * The cache holds 5 MB.
     */
    private static int MAX_CACHE_BYTES = 5 * 1024 * 1024;

    /**
     * Static, so every ImageCacheQueue, VideoThumbnailQueue included, shares one memory cache; the
     * bound is 5 * 1024 * 1024 = 5,242,880.
     */
    private static BitmapLruCache bitmapCache = new BitmapLruCache(MAX_CACHE_BYTES);

    /**
     * Set while trimDiskCache runs, so workers arriving meanwhile skip the trim instead of running
     * it twice.
     */
    private AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    /**
     * Create the request queue.
     */
    protected ImageCacheQueue() {
        super();

    }

    public ImageCacheQueue(Context context) {
        super(context);
    }

    @Override
    protected CacheWorker createWorker(int i) {
        return new ImageCacheWorker(i);
    }

    @Override
    protected void createQueue() {
        // Same bound as the parent, but registers onEvicted so entries the queue evicts are failed
        // rather than silently lost.
        requestQueue = new BoundedEvictingQueue<QueuedRequest>(QUEUE_CAPACITY, this);
    }

    public void failRequest(QueuedRequest queuedRequest) {
        notifyFailure(queuedRequest, ErrorType.ERROR_DEFAULT_NET_FAILED);
    }

    private void trimDiskCache() {
        // Only the caller that flips the flag trims; the finally block clears it even if the trim
        // throws.
        if (cleanupRunning.compareAndSet(false, true)) {
            try {
                CacheUtils.removeCacheIfNoSpaceLeft();
            } finally {
                cleanupRunning.set(false);
            }
        }
    }


    /**
     * Reads the image file for the key, and a decoded bitmap is also put into the memory cache
     * under that key; returns null when the file is missing or cannot be decoded.
     */
    Bitmap loadDiskBitmap(String cacheKey) {
        File file = CacheUtils.getImageFileForKey(cacheKey);
        Bitmap bitmap = null;
        if (file.exists()) {
            bitmap = ImageUtils.getBitmapFromFile(file);
            if (bitmap != null) {
                putCachedBitmap(cacheKey, bitmap);
                HttpLog.debug("get bitmap from local");
                return bitmap;
            }
        }
        HttpLog.debug("no bitmap in local");
        return bitmap;
    }


    protected Bitmap getCachedBitmap(String cacheKey) {
        // Blank keys return null without touching the cache.
        if (StringUtils.isBlank(cacheKey)) {
            return null;
        }
        return bitmapCache.getBitmap(cacheKey);
    }

    protected void putCachedBitmap(String cacheKey, Bitmap bitmap) {
        bitmapCache.putBitmap(cacheKey, bitmap);
    }


    @Override
    protected String decodeResponse(DaylilyRequest request, NetworkResponseEx response) {
        // Image bytes are not text, so parsers get an empty string and must work from the response
        // itself; this also keeps the bytes out of the debug log.
        return "";
    }

    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public void onEvicted(Object evicted) {
        failRequest((QueuedRequest) evicted);
    }

    // --------------------inner class--------------------------
    private class ImageCacheWorker extends CacheWorker {
        public ImageCacheWorker(int workerIndex) {
            super(workerIndex);
        }

        @Override
        protected boolean loadFromCache(QueuedRequest queuedRequest) {
            DaylilyRequest request = queuedRequest.getRequest();
            String cachePath = request.getCachePath();
            Bitmap bitmap = null;
            if (StringUtils.isEmpty(cachePath)) {
                String cacheKey = request.getCacheKey();
                bitmap = getCachedBitmap(cacheKey);
            } else {
                bitmap = getCachedBitmap(cachePath);
            }
            if (bitmap != null) {
                HttpLog.debug(request, "get bitmap from 1cache, return immediately");
                notifySuccess(queuedRequest, bitmap, true);
                return true;
            }

            IDataCacheListener cacheListener = queuedRequest.getCacheListener();
            // The worker reaches this only with a cache listener set. A Bitmap from it is promoted
            // into the memory cache, so the next lookup hits there.
            CacheReturnData data = cacheListener.loadLocalDataAsync(request);
            Object object = data.getData();
            if (object instanceof Bitmap) {
                bitmap = (Bitmap) object;
                if (bitmap != null) {
                    if (StringUtils.isEmpty(cachePath)) {
                        putCachedBitmap(request.getCacheKey(), bitmap);
                    } else {
                        putCachedBitmap(cachePath, bitmap);
                    }
                    HttpLog.debug(request, "get bitmap from 1cache, return immediately");

                    notifySuccess(queuedRequest, bitmap, true);
                    return true;

                }
            }

            return false;
        }

        @Override
        protected void saveToCache(QueuedRequest queuedRequest, NetworkResponseEx netResponse) {
            // Trims before every save; a worker that arrives while another trim runs skips this
            // step.
            ImageCacheQueue.this.trimDiskCache();
            DaylilyRequest request = queuedRequest.getRequest();

            IDataCacheListener cacheListener = queuedRequest.getCacheListener();
            if (cacheListener != null) {
                cacheListener.saveDataAsync(request, netResponse);
                HttpLog.debug(request, "save image to lrucache and local");
                String cachePath = request.getCachePath();
                // The worker set this from the parser result just before calling saveToCache.
                Bitmap bitmap = (Bitmap) netResponse.getParsedData();
                if (StringUtils.isEmpty(cachePath)) {
                    String cacheKey = request.getCacheKey();
                    putCachedBitmap(cacheKey, bitmap);
                } else {
                    putCachedBitmap(cachePath, bitmap);
                }
            }
        }
    }
}
