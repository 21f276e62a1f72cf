/*
 * Lazily creates and shares one process-wide queue each for data requests, images and local video
 * thumbnails. setAppContext must be called before the first getRequestQueue or getImageQueue,
 * because each builds its queue once from the stored context and then reuses it. The thumbnail
 * queue needs no context. The getters are synchronized, so concurrent first calls create a single
 * instance.
 */
package com.sohu.daylily.http.util;

import android.content.Context;

import com.sohu.daylily.http.DataCacheQueue;
import com.sohu.daylily.http.ImageCacheQueue;
import com.sohu.daylily.http.VideoThumbnailQueue;

/**
 * http库的单例同一引用<br>
 * 
 */
public class HttpSingletons {
	private static Context appContext;

	/** 图片下载,缓存请求的引用 */
	private static ImageCacheQueue imageQueue;

	/** 本地视频缩略图请求的引用 */
	private static VideoThumbnailQueue thumbnailQueue;

	/** 数据请求的单例引用 */
	private static DataCacheQueue requestQueue;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * 数据请求实例
	 */
	public static synchronized DataCacheQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = new DataCacheQueue(appContext);
		}
		return requestQueue;
	}

	/**
	 * 图片直链请求实例
	 */
	public static synchronized ImageCacheQueue getImageQueue() {
		if (imageQueue == null) {
			imageQueue = new ImageCacheQueue(appContext);
		}
		return imageQueue;
	}

	/**
	 * 本地视频缩略图的请求
	 */
	public static synchronized VideoThumbnailQueue getThumbnailQueue() {
		if (thumbnailQueue == null) {
			thumbnailQueue = new VideoThumbnailQueue();
		}
		return thumbnailQueue;
	}
}
