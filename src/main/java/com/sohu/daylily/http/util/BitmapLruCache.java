/*
 * In-memory bitmap cache keyed by string, built on a size-limited base cache; get, put and clear
 * delegate to the base and log each call.
 */
package com.sohu.daylily.http.util;

import android.graphics.Bitmap;

import com.sohu.http.center.tools.HttpLog;

/**
 * 内存图片缓存类
 * 
 */
public class BitmapLruCache extends SizeLimitedCache<String, Bitmap> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Bytes held by the pixel buffer as row stride times height; e.g. 400 bytes per row times
		// 300 rows gives 120000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public Bitmap getBitmap(String key) {
		HttpLog.debug("Retrieved item from Mem Cache");
		return get(key);
	}

	public void putBitmap(String key, Bitmap bitmap) {
		HttpLog.debug("Added item to Mem Cache");

		put(key, bitmap);
	}

	public void clearCache() {
		HttpLog.debug("Clear mem cache");
		clear();
	}
}
