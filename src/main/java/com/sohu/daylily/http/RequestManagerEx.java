package com.sohu.daylily.http;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.sohu.sdk.common.toolbox.LogUtils;
import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.sohu.daylily.http.util.HttpSingletons;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.daylily.interfaces.IDataResponseListener;
import com.sohu.daylily.interfaces.IImageResponseListener;
import com.sohu.daylily.interfaces.IResultParserEx;
import com.sohu.daylily.interfaces.impl.ImageCacheListener;
import com.sohu.daylily.interfaces.impl.ImageResultParser;
import com.sohu.http.center.ErrorType;
import com.sohu.http.center.tools.CacheUtils;
import com.sohu.http.center.tools.HttpLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Http请求管理器
 * 
 */
public class RequestManagerEx {

	/**
	 * These lists track in-flight requests so the cancelAll methods can mark them. Entries leave
	 * the lists on callback or cancel.
	 */
	protected List<DaylilyRequest> dataRequests;
	List<DaylilyRequest> imageRequests;

	public RequestManagerEx() {
		dataRequests = Collections.synchronizedList(new ArrayList<DaylilyRequest>(10));
		imageRequests = new ArrayList<DaylilyRequest>(30);
	}

	public static void initiate(Context context) {
		// 创建cache文件夹
		CacheUtils.initiateDirectory(context);
		HttpSingletons.setAppContext(context);
		// The getters are called for their side effect only; the returned instances are discarded.
		HttpSingletons.getRequestQueue();
		HttpSingletons.getImageQueue();
		HttpSingletons.getThumbnailQueue();
	}

	/**
	 * 进行网络请求异步调用
	 * 
	 * @param request
	 *            - 请求对象
	 * @param responseListener
	 *            - 监听器
	 * @param parser
	 *            - 请求结果parser
	 */
	public void startDataRequestAsync(final DaylilyRequest request,
			final IDataResponseListener responseListener,
			IResultParserEx parser) {
		startDataRequestAsync(request, responseListener, parser, null);
	}

	/**
	 * 进行网络请求异步调用
	 * 
	 * @param request
	 *            - 请求对象
	 * @param responseListener
	 *            - 监听器
	 * @param parser
	 *            - 请求结果parser
	 * @param cacheListener
	 *            - 缓存监听器
	 */
	public void startDataRequestAsync(final DaylilyRequest request,
			final IDataResponseListener responseListener,
			final IResultParserEx parser,
			final IDataCacheListener cacheListener) {

		if (request == null)
			return;

		// A blank URL, or one without a host, fails synchronously with ERROR_CLIENT_PARAM_INVALID
		// and is never queued.
		if (!isValidUrl(request.getUrl())) {
			HttpLog.debug(request, "request " + request + " failed");
			if (responseListener != null) {
				responseListener
						.onFailure(ErrorType.ERROR_CLIENT_PARAM_INVALID);
			}
			return;
		}

		// Tracked before enqueue so a cancelAll call made right after still reaches it. The
		// wrapper listener untracks it on every outcome before notifying the caller.
		dataRequests.add(request);
		HttpSingletons.getRequestQueue().enqueue(request,
				new IDataResponseListener() {

					@Override
					public void onCancelled() {
						// 移除request
						removeDataRequest(request);
						if (responseListener != null) {
							responseListener.onCancelled();
						}
					}

					@Override
					public void onSuccess(Object data, boolean isFromCache) {
						// 移除request
						removeDataRequest(request);
						HttpLog.debug(request, "request " + request
								+ " completed");
						if (responseListener != null) {
							responseListener.onSuccess(data, isFromCache);
						}
					}

					@Override
					public void onFailure(ErrorType errorType) {
						// 移除request
						removeDataRequest(request);
						HttpLog.debug(request, "request " + request + " failed");
						if (responseListener != null) {
							responseListener.onFailure(errorType);
						}
					}

				}, parser, cacheListener);

	}

	/**
	 * 进行网络请求同步调用
	 * 
	 * @param request
	 *            - 请求对象
	 * @return fetched data
	 */
	public String startDataRequestSync(DaylilyRequest request) {
		return startDataRequestSync(request, null);
	}

	/**
	 * 进行网络请求同步调用
	 * 
	 * @param request
	 *            - 请求对象
	 * @param cacheListener
	 *            - 缓存回调
	 * @return fetched data
	 */
	public String startDataRequestSync(DaylilyRequest request,
			IDataCacheListener cacheListener) {

		if (request == null)
			return null;

		// Returns null for a null request, an invalid URL, or a null fetch result alike.
		if (!isValidUrl(request.getUrl())) {
			return null;
		}

		// Tracked only while fetchSync blocks, so cancelAllDataRequest can mark it during that
		// time.
		dataRequests.add(request);
		String response = HttpSingletons.getRequestQueue().fetchSync(request,
				cacheListener);
		// 移除request
		removeDataRequest(request);
		HttpLog.debug(request, "sync response is : " + response);
		return response;
	}

	/**
	 * 拼装ImageRequest请求对象
	 * 
	 * @param imageUrl
	 * @param requestWidth
	 * @param requestHeight
	 * @return
	 */
	public static ImageRequest buildRequest(String imageUrl, int requestWidth,
			int requestHeight) {
		ImageRequest request = new ImageRequest(imageUrl);
		request.setWidth(requestWidth);
		request.setHeight(requestHeight);
		return request;
	}

	/**
	 * 进行图片异步请求
	 * 
	 * @param imageUrl
	 *            - 请求地址
	 * @param requestWidth
	 *            - 请求的宽度
	 * @param requestHeight
	 *            - 请求的高度
	 * @param imageResponseListener
	 *            - 监听器
	 * @param absFilename
	 *            - 保存到本地的路径
	 * @return
	 */
	public Bitmap startImageRequestAsync(String imageUrl, int requestWidth,
			int requestHeight, IImageResponseListener imageResponseListener,
			String absFilename) {

		ImageRequest request = buildRequest(imageUrl, requestWidth,
				requestHeight);
		// A non-empty absFilename replaces the request's own key as the memory-cache key.
		return loadImage(request, imageResponseListener, true, absFilename,
				HttpSingletons.getImageQueue());
	}

	/**
	 * 进行图片异步请求，不读取缓存
	 * 
	 * @param imageUrl
	 *            - 请求地址
	 * @param requestWidth
	 *            - 请求的宽度
	 * @param requestHeight
	 *            - 请求的高度
	 * @param imageResponseListener
	 *            - 监听器
	 * @return
	 */
	public Bitmap startImageRequestAsyncNoCache(String imageUrl,
			int requestWidth, int requestHeight,
			IImageResponseListener imageResponseListener) {
		ImageRequest request = buildRequest(imageUrl, requestWidth,
				requestHeight);
		// useCache false skips the memory-cache lookup and attaches no cache listener, so the
		// result is not stored.
		return loadImage(request, imageResponseListener, false, null,
				HttpSingletons.getImageQueue());
	}

	/**
	 * 进行图片异步请求
	 * 
	 * @param imageUrl
	 *            - 请求地址
	 * @param requestWidth
	 *            - 请求的宽度
	 * @param requestHeight
	 *            - 请求的高度
	 * @param imageResponseListener
	 *            - 监听器
	 * 
	 * @return
	 */
	public Bitmap startImageRequestAsync(String imageUrl, int requestWidth,
			int requestHeight, IImageResponseListener imageResponseListener) {
		ImageRequest request = buildRequest(imageUrl, requestWidth,
				requestHeight);
		return loadImage(request, imageResponseListener, true, null,
				HttpSingletons.getImageQueue());
	}

	public Bitmap startImageRequestAsync(ImageRequest request,
			IImageResponseListener imageResponseListener) {

		return loadImage(request, imageResponseListener, true, null,
				HttpSingletons.getImageQueue());
	}

	/**
	 * 进行外存图片（JPEG or PNG）的异步加载，并进行缩分
	 * 
	 * @param local_path
	 * @param width
	 * @param height
	 * @param imageRequestListener
	 * @return
	 */
	public Bitmap startLocalThumbnailRequestAsync(String local_path,
			int width, int height, IImageResponseListener imageRequestListener) {
		// The local path is passed as the URL. The thumbnail queue does the work, so the host check
		// in loadImageWithParser applies only if that queue reports cache enabled.
		return this.loadImageWithParser(buildRequest(local_path, width, height),
				imageRequestListener, true, null,
				HttpSingletons.getThumbnailQueue(), null);
	}

	/**
	 * 获取缓存图片, 不发起任何网络请求
	 * 
	 * @param imageUrl
	 * @param requestWidth
	 * @param requestHeight
	 * 
	 * @return Bitmap
	 */
	public Bitmap startImageRequestFromCacheOnly(String imageUrl,
			int requestWidth, int requestHeight) {
		// Width and height of 0 are accepted; only negatives are rejected. The error is logged,
		// not thrown.
		if (StringUtils.isBlank(imageUrl) || requestWidth < 0
				|| requestHeight < 0) {
			HttpLog.error(new NullPointerException(
					"url is null or width < 0 or height < 0"));
			return null;
		}
		ImageRequest request = buildRequest(imageUrl, requestWidth,
				requestHeight);
		imageRequests.add(request);

		// 先检查是否在1级cache里面
		String cacheKey = request.getCacheKey();

		// 内存
		Bitmap bitmap = HttpSingletons.getImageQueue().getCachedBitmap(cacheKey);
		if (bitmap != null) {
			HttpLog.debug(request, "get bitmap from 1cache, return immediately");
			return bitmap;
		} else {
			// 本地缓存
			bitmap = HttpSingletons.getImageQueue().loadDiskBitmap(cacheKey);
			if (bitmap != null) {
				HttpLog.debug(request, "get bitmap from local, invoke "
						+ "uisuccess");
			}
			return bitmap;
		}

	}

	/**
	 * Loads an image either from the memory cache or from the given queue.<br />
	 * The cache key is {@code absFilePath} if not empty, otherwise the
	 * request's cache key.<br />
	 * 
	 * @param request
	 * @param requestListener
	 * @param useCache
	 *            - whether to read and write the cache
	 * @param absFilePath
	 *            - where the image is cached. Can be null
	 * @param queue
	 * @return The bitmap if it was found in the memory cache. Otherwise null
	 */

	protected Bitmap loadImage(ImageRequest request,
			IImageResponseListener requestListener, boolean useCache,
			String absFilePath, ImageCacheQueue queue) {
		return loadImageWithParser(request, requestListener, useCache,
				absFilePath, queue, null);
	}

	protected Bitmap loadImageWithParser(final ImageRequest request,
			final IImageResponseListener requestListener,
			boolean useCache, String absFilePath, ImageCacheQueue queue,
			IResultParserEx parser) {

		// The host check runs only when the queue has caching enabled; otherwise hostless strings
		// such as local paths get through.
		if (queue.isCacheEnabled() && !isValidUrl(request.getUrl())) {
			return null;
		}
		if (StringUtils.isBlank(request.getUrlWithQueryString())
				|| request.getWidth() < 0 || request.getHeight() < 0) {
			HttpLog.error(new NullPointerException(
					"url is null or width < 0 or height < 0"));
			return null;
		}
		// 如果是pending状态，则返回空
		if (queue.isPending(request)) {
			HttpLog.debug(request, "request "
					+ request.getUrlWithQueryString()
					+ " is in processing , ignored");
			return null;
		}

		// Tracked before the cache check and untracked again on a memory hit.
		imageRequests.add(request);

		if (useCache) {
			// 先检查是否在1级cache里面
			String cacheKey = absFilePath != null && !"".equals(absFilePath) ? absFilePath
					: request.getCacheKey();
			
			// The memory cache is always read from the image queue, whatever queue was passed
			// in.
			Bitmap bitmap = HttpSingletons.getImageQueue().getCachedBitmap(cacheKey);
			
			if (bitmap != null) {
				HttpLog.debug(request,
						"get bitmap from 1cache, return immediately");
				removeImageRequest(request);
				return bitmap;
			}
		}

		HttpLog.debug(request, "no bitmap in 1cache ");
		// 设置图片缓存路径
		request.setCachePath(absFilePath);

		ImageCacheListener cacheListener = null;
		// 强制设置了不缓存，否则设置缓存listener
		if (useCache)
			cacheListener = new ImageCacheListener(absFilePath);

		if (parser == null)
			parser = new ImageResultParser(request);

		queue.enqueue(request, new IDataResponseListener() {

			@Override
			public void onCancelled() {
			}

			@Override
			public void onSuccess(Object response, boolean isFromCache) {
				removeImageRequest(request);
				HttpLog.debug(request, "request " + request + " completed");
				if (requestListener != null) {
					// The parser must produce a Bitmap here, or the cast throws.
					requestListener.onSuccess((Bitmap) response, isFromCache);
				}
			}

			@Override
			public void onFailure(ErrorType errorType) {
				removeImageRequest(request);
				HttpLog.debug(request, "request " + request + " failed");
				if (requestListener != null) {
					// The ErrorType is not passed on; the image listener's onFailure takes no
					// arguments.
					requestListener.onFailure();// 拼装异常处理Listener
				}
			}
		}, parser, cacheListener);
		// Null means the result will arrive through requestListener.
		return null;

	}

	/**
	 * cancel all data and image requests
	 */
	public void cancelAllRequest() {
		cancelAllDataRequest();
		cancelAllImageRequest();
		HttpLog.debug("dataRequests.size is  : " + dataRequests.size());
		HttpLog.debug("imageRequests.size is  : " + imageRequests.size());
	}

	/**
	 * 取消所有的ImageRequest请求
	 */
	public void cancelAllImageRequest() {
		// Requests are only marked canceled; already-queued work must check isCanceled itself.
		// Later callbacks find nothing to remove after the clear.
		for (int i = 0; i < imageRequests.size(); i++) {
			DaylilyRequest tracked = imageRequests.get(i);
			if (tracked != null) {
				tracked.setCanceled();
			}
		}
		imageRequests.clear();
	}

	/**
	 * 取消所有的DataRequest请求
	 */
	public void cancelAllDataRequest() {
		synchronized (dataRequests) {
			for (int i = 0; i < dataRequests.size(); i++) {
				DaylilyRequest tracked = dataRequests.get(i);
				if (tracked != null) {
					tracked.setCanceled();
				}
			}
			dataRequests.clear();
		}
	}

	/**
	 * 取消DataRequest请求
	 * 
	 * @param request
	 */
	public void cancelDataRequest(DaylilyRequest request) {
		if (request == null)
			return;
		request.setCanceled();
		removeDataRequest(request);
	}
	
	/**
	 * 取消ImageRequest
	 * 
	 * @param urlString
	 */
	public void cancelImageRequest(String urlString) {
		if (StringUtils.isEmpty(urlString))
			return;
		// Removal matches any tracked ImageRequest with the same URL and query string, because
		// ImageRequest.equals ignores size.
		ImageRequest request = new ImageRequest(urlString);
		for (Iterator<DaylilyRequest> it = imageRequests.iterator(); it.hasNext();) {
			DaylilyRequest tracked = it.next();
			if (request.equals(tracked)) {
				tracked.setCanceled();
				it.remove();
			}
		}
	}

	/**
	 * 用来从列表中移除DataRequest请求
	 *
	 * @param request
	 */
	protected void removeDataRequest(DaylilyRequest request) {
		if (request == null)
			return;
		// remove drops only the first match, as decided by the request type's equals.
		if (dataRequests.contains(request))
			dataRequests.remove(request);
	}

	/**
	 * 用来从列表中移除ImageRequest请求
	 * 
	 * @param request
	 */
	private void removeImageRequest(DaylilyRequest request) {
		if (request == null)
			return;
		if (imageRequests.contains(request))
			imageRequests.remove(request);
	}

	/**
	 * 检查url是否合法：不为空且包含host
	 * 
	 * @param url
	 * @return
	 */
	private boolean isValidUrl(String url) {
		// A string counts as valid only if it parses as a URI with a non-blank host, so relative
		// paths and plain file paths fail.
		if (StringUtils.isBlank(url))
			return false;

		try {
			URI uri = new URI(url);
			if (StringUtils.isBlank(uri.getHost()))
				return false;
		} catch (URISyntaxException e) {

			// Syntax errors are logged and reported as invalid, never thrown.
			LogUtils.e(e);
			return false;
		}
		return true;
	}
}
