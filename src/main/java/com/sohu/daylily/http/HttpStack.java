package com.sohu.daylily.http;

import com.sohu.daylily.http.error.AuthFailureError;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack
{

	/**
	 * Performs an HTTP request with the given parameters.
	 * 
	 * @param request
	 * @param additionalHeaders
	 *            Additional headers to be sent together with
	 *            {@link DaylilyRequest#getHeaderParams()}
	 * @return
	 * @throws AuthFailureError
	 *             may be thrown if the http request header needs to be
	 *             configured with an Authorization header
	 */
	public HttpResponse performRequest(DaylilyRequest request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError;

}
