/*
 * Turns a DaylilyRequest into an Apache HttpClient request and runs it on the client given at
 * construction. performRequest first asks createRequest for the method-specific request with URL
 * and body, then applies additionalHeaders and the request's own header params, calls the
 * prepareRequest hook, sets timeouts and executes. Because both header maps go through setHeader,
 * which replaces an existing value, a name present in both ends up with the request's own value.
 */
package com.sohu.daylily.http;

import com.sohu.daylily.http.error.AuthFailureError;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An {@link HttpStack} based on {@link HttpClient}
 */

public class HttpClientStack implements HttpStack {
	protected final HttpClient client;

	// Name of the Content-Type header
	private static final String CONTENT_TYPE_HEADER = "Content-Type";

	public HttpClientStack(HttpClient client) {
		this.client = client;
	}

	private static void applyHeaders(HttpUriRequest request,
			Map<String, String> headers) {
		// A null map just means no extra headers.
		if (headers == null)
			return;
		for (String key : headers.keySet()) {
			request.setHeader(key, headers.get(key));
		}
	}

	private static List<NameValuePair> toNameValuePairs(
			Map<String, String> params) {
		// Copies each entry into a BasicNameValuePair in key-set order; the map must be non-null
		// because size() is read first.
		List<NameValuePair> result = new ArrayList<NameValuePair>(params.size());
		for (String key : params.keySet()) {
			result.add(new BasicNameValuePair(key, params.get(key)));
		}
		return result;
	}

	@Override
	public HttpResponse performRequest(DaylilyRequest request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError {
		HttpUriRequest httpRequest = createRequest(request, additionalHeaders);
		// Order matters: the request's own headers are applied second, so they override
		// additionalHeaders with the same name.
		applyHeaders(httpRequest, additionalHeaders);
		applyHeaders(httpRequest, request.getHeaderParams());
		// Runs after all headers are set, so a subclass override sees and can change the final
		// header set.
		prepareRequest(httpRequest);

		HttpParams httpParams = httpRequest.getParams();
		int readTimeoutMs = request.getReadTimeoutMs();
		// The connect timeout is fixed at 7000 ms for every request, while the socket read timeout
		// comes from the request.
		int connectTimeoutMs = 7000;

		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeoutMs);
		HttpConnectionParams.setSoTimeout(httpParams, readTimeoutMs);
		// Network failures surface as IOException from the client.
		return client.execute(httpRequest);
	}

	/**
	 * Creates the appropriate subclass of HttpUriRequest for passed in request.
	 */
	static HttpUriRequest createRequest(DaylilyRequest request, Map<String, String> addHeaders)
			throws AuthFailureError {

		HttpUriRequest httpRequest = null;
		// Any other method code throws IllegalStateException. The query string goes into the URL
		// for all four, even for POST and PUT.
		switch (request.getMethod()) {
		case DaylilyRequest.Method.GET:
			String requestUrl = request.getUrlWithQueryString();
			httpRequest = new HttpGet(requestUrl);
			break;
		case DaylilyRequest.Method.DELETE:
			requestUrl = request.getUrlWithQueryString();
			httpRequest = new HttpDelete(requestUrl);
			break;
		case DaylilyRequest.Method.POST:
			requestUrl = request.getUrlWithQueryString();
			HttpPost httpPost = new HttpPost(requestUrl);
			// Content-Type is added even when setBody finds a null body, so a POST or PUT can
			// carry the header with no entity.
			httpPost.addHeader(CONTENT_TYPE_HEADER, request.getBodyContentType());
			setBody(httpPost, request);
			httpRequest = httpPost;
			break;
		case DaylilyRequest.Method.PUT:
			requestUrl = request.getUrlWithQueryString();
			HttpPut httpPut = new HttpPut(requestUrl);
			httpPut.addHeader(CONTENT_TYPE_HEADER, request.getBodyContentType());
			setBody(httpPut, request);
			httpRequest = httpPut;
			break;
		default:
			throw new IllegalStateException("Unknown request method.");
		}
		return httpRequest;
	}

	private static void setBody(HttpEntityEnclosingRequestBase httpRequest,
			DaylilyRequest request) throws AuthFailureError {
		byte[] body = request.getBody();
		// A null body leaves the entity unset rather than sending an empty one.
		if (body != null) {
			HttpEntity entity = new ByteArrayEntity(body);
			httpRequest.setEntity(entity);
		}
	}

	/**
	 * Called before the request is executed using the underlying HttpClient.
	 * 
	 * <p>
	 * Overwrite in subclasses to augment the request.
	 * </p>
	 */
	protected void prepareRequest(HttpUriRequest request) throws IOException {
	}

	/**
	 * Request type for the PATCH method; createRequest has no case that builds it, so callers must
	 * construct it themselves.
	 */
	public static final class HttpPatch extends
			HttpEntityEnclosingRequestBase {

		/**
		 * HTTP method name
		 */
		public final static String METHOD_NAME = "PATCH";

		public HttpPatch() {
			super();
		}

		public HttpPatch(final URI uri) {
			super();
			setURI(uri);
		}

		/**
		 * @throws IllegalArgumentException
		 *             if the uri is invalid.
		 */
		public HttpPatch(final String uri) {
			super();
			setURI(URI.create(uri));
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

	}

}
