package com.sohu.daylily.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sohu.daylily.cache.Cache;
import com.sohu.daylily.http.error.AuthFailureError;
import com.sohu.daylily.http.util.VolleyLog;
import com.sohu.daylily.interfaces.RequestListener;
import com.sohu.http.center.tools.HttpLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base class for all network requests.
 * 
 */
public class DaylilyRequest {
	/**
	 * One charset is used for the query string, the form entity, the raw body and the Content-Type
	 * header.
	 */
	public static final String ENCODING = "UTF-8";
	/**
	 * Supported request methods.
	 */
	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
		int DELETE = 3;
	}

	/** A tag for this request. */
	private Object tag;

	/** The HTTP method to use. */
	private int method;

	/** URL of this request. */
	private String url;

	/** Whether or not this request has been canceled. */
	private boolean canceled = false;

	/** Header params for this request. */
	private ConcurrentHashMap<String, String> headerParams;

	/** Url param for this request. */
	private ConcurrentHashMap<String, String> queryParams;

	/** Post params for this request. */
	protected ConcurrentHashMap<String, String> entityStringParams;
	
	/** Post params for this request. */
	private transient HttpEntity entity;

	/** The retry policy for this request. */
	private RetryPolicy retryPolicy;

	/** Threshold at which we should log the request. */
	private static final long SLOW_REQUEST_THRESHOLD_MS = 3000;

	/** The time of the first marker, when marker logging is off. */
	private long requestStartTimeMs = 0;

	/**
	 * This is null when marker logging is disabled. Every use below is guarded by the same ENABLED
	 * flag.
	 */
	private final VolleyLog.MarkerLog markerLog = VolleyLog.MarkerLog.ENABLED ? new VolleyLog.MarkerLog()
			: null;

	/** The cache entry. */
	private Cache.Entry cacheEntry = null;

	private RequestListener requestListener;
	
	private String cachePath;

	/**
	 * Constructor
	 * 
	 * @param url
	 *            请求的URL
	 * @param method
	 *            GET/POST
	 * */
	public DaylilyRequest(String url, int method) {
		// A null URL becomes "", so getUrl() and getUrlWithQueryString() never return null.
		if (null != url) {
			this.url = url.trim();
		} else {
			this.url = "";
		}
		this.method = method;
	}

	/**
	 * 判断是否是文件下载请求
	 * */
	public boolean isFileDownload() {
		// The base request is never a download. Subclasses override this.
		return false;
	}

	/**
	 * Returns true if this request has been canceled.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Mark this request as canceled.
	 */
	public void setCanceled() {
		canceled = true;
	}

	/**
	 * 获取当前请求方式 POST/GET
	 * */
	public int getMethod() {
		return method;
	}

	/**
	 * Returns the tag associated with this request
	 * 
	 * @return 请求的tag
	 * @see #setTag(Object)
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * Sets a tag on this request.
	 * 
	 * @param tag
	 *            This request's tag.
	 * @see #getTag()
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * When an entity is set, getBodyEntity() returns it and ignores entityStringParams. getBody()
	 * still encodes only the string params.
	 */
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public ConcurrentHashMap<String, String> getHeaderParams() {
		return headerParams;
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, long value) {
		addQueryParam(key, String.valueOf(value));
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, float value) {
		addQueryParam(key, String.valueOf(value));
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, double value) {
		addQueryParam(key, String.valueOf(value));
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, int value) {
		addQueryParam(key, String.valueOf(value));
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, boolean value) {
		addQueryParam(key, String.valueOf(value));
	}

	/**
	 * 设定URL中需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addQueryParam(String key, String value) {
		if (queryParams == null)
			queryParams = new ConcurrentHashMap<String, String>();
		// Null and empty values are stored as "" because ConcurrentHashMap rejects null values. A
		// null key still throws NullPointerException.
		value = (TextUtils.isEmpty(value)) ? "" : value;
		queryParams.put(key, value);
	}

	public void clearQueryParams() {
		if (queryParams == null)
			return;
		queryParams.clear();
		// The map is dropped rather than left empty, so getUrlWithQueryString() appends no
		// separator. The next add creates a new map.
		queryParams = null;
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, long value) {
		addHeaderParam(key, String.valueOf(value));
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, float value) {
		addHeaderParam(key, String.valueOf(value));
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, double value) {
		addHeaderParam(key, String.valueOf(value));
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, int value) {
		addHeaderParam(key, String.valueOf(value));
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, boolean value) {
		addHeaderParam(key, String.valueOf(value));
	}

	/**
	 * 设定header请求需要的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addHeaderParam(String key, String value) {
		if (headerParams == null)
			headerParams = new ConcurrentHashMap<String, String>();
		value = (TextUtils.isEmpty(value)) ? "" : value;
		headerParams.put(key, value);
	}

	public void clearHeaderParams() {
		if (headerParams == null)
			return;
		headerParams.clear();
		headerParams = null;
	}

	public DaylilyRequest  setRequestListener(RequestListener requestListener) {
		this.requestListener = requestListener;
		return this;
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, String value) {
		if (entityStringParams == null)
			entityStringParams = new ConcurrentHashMap<String, String>();
		value = (TextUtils.isEmpty(value)) ? "" : value;
		entityStringParams.put(key, value);
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, long value) {
		addEntityStringParam(key, String.valueOf(value));
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, float value) {
		addEntityStringParam(key, String.valueOf(value));
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, double value) {
		addEntityStringParam(key, String.valueOf(value));
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, int value) {
		addEntityStringParam(key, String.valueOf(value));
	}

	/**
	 * POST相关设置,用于表单键值对提交 设定post请求的参数
	 * 
	 * @param key
	 *            参数key
	 * @param value
	 *            参数值
	 * */
	public void addEntityStringParam(String key, boolean value) {
		addEntityStringParam(key, String.valueOf(value));
	}

	private List<BasicNameValuePair> getQueryPairs() {
		List<BasicNameValuePair> urlPairs = new LinkedList<BasicNameValuePair>();
		// Only called when queryParams is non-null. Pair order follows ConcurrentHashMap
		// iteration, not insertion order.
		for (Map.Entry<String, String> entry : queryParams.entrySet()) {
			urlPairs
					.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return urlPairs;
	}

	public String getUrlWithQueryString() {
		String url_result = this.url;
		if (queryParams != null) {
			String queryString = URLEncodedUtils.format(getQueryPairs(),
					ENCODING);
			if (url_result.indexOf("?") == -1) {
				url_result += "?" + queryString;
			} else if (url_result.endsWith("&")) {
				url_result += queryString;
			} else {
				url_result += ("&" + queryString);
			}
		}
		return url_result;
	}

	protected BasicHeader[] getHeaders() {
		// Returns null, not an empty array, when there are no headers. Callers must handle null.
		BasicHeader[] headers_array = null;
		if (headerParams != null && !headerParams.isEmpty()) {
			headers_array = new BasicHeader[headerParams.size()];
			int i = 0;
			Set<Map.Entry<String, String>> entry_set = headerParams.entrySet();
			for (Map.Entry<String, String> entry : entry_set) {
				headers_array[i] = new BasicHeader(entry.getKey(),
						entry.getValue());
				i++;
			}
		}
		return headers_array;
	}

	protected HttpEntity getBodyEntity() {
		UrlEncodedFormEntity encodeEntity = null;
		if (
			((entityStringParams != null && !entityStringParams.isEmpty()) 
			||  (entity != null))) {
			// The explicit entity takes precedence. Without one, the string params are
			// form-encoded. If the charset is unsupported, the error is logged and null is
			// returned.
			if(entity == null){
				List<BasicNameValuePair> entity_parms = new ArrayList<BasicNameValuePair>();
				Set<Map.Entry<String, String>> entry_set = entityStringParams
						.entrySet();
				for (Map.Entry<String, String> entry : entry_set) {
					entity_parms.add(new BasicNameValuePair(entry.getKey(),
							entry.getValue()));
				}
				try {
					encodeEntity = new UrlEncodedFormEntity(entity_parms, ENCODING);
				} catch (UnsupportedEncodingException e) {
					HttpLog.error(e);
				}				
			}else{
				return entity;
			}
		}
		return encodeEntity;
	}

	protected String getDebugUrl() {
		return "<url>:" + url;
	}

	/**
	 * Returns which encoding should be used when converting POST or PUT
	 * parameters returned by {@link #getParams()} into a raw POST or PUT body.
	 * 
	 * <p>
	 * This controls both encodings:
	 * <ol>
	 * <li>The string encoding used when converting parameter names and values
	 * into bytes prior to URL encoding them.</li>
	 * <li>The string encoding used when converting the URL encoded parameters
	 * into a raw byte array.</li>
	 * </ol>
	 */
	protected String getParamsEncoding() {
		return ENCODING;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset="
				+ getParamsEncoding();
	}

	/**
	 * 获取当前的超时时间
	 * 
	 * @return 超时时间間隔
	 * **/
	public final int getCurrentTimeoutMs() {
		// getRetryPolicy() creates a default policy on demand, so the timeout getters never see a
		// null policy.
		return getRetryPolicy().getCurrentTimeout();
	}

	/**
	 * 获取设定的超时间隔
	 * 
	 * @return 超时时间间隔
	 * */
	public final int getReadTimeoutMs() {
		return getRetryPolicy().getReadTimeout();
	}

	public RetryPolicy getRetryPolicy() {
		// Passing null to setRetryPolicy() restores a fresh DefaultRetryPolicy on the next call.
		if (null == retryPolicy)
			retryPolicy = new DefaultRetryPolicy();
		return retryPolicy;
	}

	/**
	 * Sets the retry policy for this request.
	 */
	public DaylilyRequest setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		return this;
	}

	/**
	 * Returns the raw POST or PUT body to be sent.
	 * 
	 * @throws AuthFailureError
	 *             in the event of auth failure
	 */
	public byte[] getBody() throws AuthFailureError {
		// Goes through getParams(), so subclasses can supply other parameters. Returns null when
		// there are none.
		Map<String, String> params = getParams();
		if (params != null && params.size() > 0) {
			return encodeParameters(params, getParamsEncoding());
		}
		return null;
	}

	/**
	 * Returns a Map of POST parameters to be used for this request, or null if
	 * none were added.
	 * 
	 * @throws AuthFailureError
	 *             in the event of auth failure
	 */
	protected Map<String, String> getParams() throws AuthFailureError {
		return this.entityStringParams;
	}

	/**
	 * Converts <code>params</code> into an application/x-www-form-urlencoded
	 * encoded string.
	 */
	private byte[] encodeParameters(Map<String, String> params,
			String paramsEncoding) {
		// Every pair is followed by '&'. For example, {a=1, b=x y} gives "a=1&b=x+y&", and
		// URLEncoder turns spaces into '+'.
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				encodedParams.append(URLEncoder.encode(entry.getKey(),
						paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(),
						paramsEncoding));
				encodedParams.append('&');
			}
			return encodedParams.toString().getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: "
					+ paramsEncoding, uee);
		}
	}

	/**
	 * Adds "marker" for profiling.
	 */
	public void addMarker(String tag) {
		// With marker logging off, only the first call records a start time. A value of 0 means no
		// start has been recorded yet.
		if (VolleyLog.MarkerLog.ENABLED) {
			markerLog.add(tag, Thread.currentThread().getId());
		} else if (requestStartTimeMs == 0) {
			requestStartTimeMs = SystemClock.elapsedRealtime();
		}
	}

	public DaylilyRequest setCacheEntry(Cache.Entry cacheEntry) {
		this.cacheEntry = cacheEntry;
		return this;
	}

	public Cache.Entry getCacheEntry() {
		return this.cacheEntry;
	}

	/**
	 * Notifies the request listener that this request has finished
	 * (successfully or with error).
	 * 
	 * <p>
	 * Also dumps all events from this request's event log; for debugging.
	 */
	void finish(final String tag) {
		// The listener is notified first, on the calling thread, before any timing or logging.
		if (null != this.requestListener)
			this.requestListener.onRequestFinished(this);

		if (VolleyLog.MarkerLog.ENABLED) {
			final long threadId = Thread.currentThread().getId();
			boolean isMainThread = Looper.myLooper() == Looper
					.getMainLooper();
			// Off the main thread, the final marker and dump are posted to the main looper and run
			// later, so this method returns before they happen.
			if (!isMainThread) {
				// If we finish marking off of the main thread, we need to
				// actually do it on the main thread to ensure correct ordering.
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						markerLog.add(tag, threadId);
						markerLog.finish(DaylilyRequest.this.toString());
					}
				});
				return;
			}

			markerLog.add(tag, threadId);
			markerLog.finish(toString());
		} else {
			// addMarker() must have run first. Otherwise the start time is 0 and the whole time
			// since boot is measured.
			long requestTime = SystemClock.elapsedRealtime()
					- requestStartTimeMs;
			// With the threshold at 3000 ms, a 3200 ms request is logged and a 2999 ms one is not.
			if (requestTime >= SLOW_REQUEST_THRESHOLD_MS) {
				VolleyLog.d("%d ms: %s", requestTime, toString());
			}
		}
	}

	/**
	 * The key is the full URL with its query string, so headers and body are not part of it. Two
	 * POSTs to the same URL share a key.
	 */
	public String getCacheKey() {
		return getUrlWithQueryString();
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getUrl() {
		return url;
	}

}
