/*
 * Base exception for the HTTP tool, with a final networkResponse set by every constructor.
 */
package com.sohu.daylily.http.error;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * HTTP工具抛出的所有异常的公共类
 */
public class VolleyError extends Exception {
	/**
	 * Non-null only when the error was built from a response; every other constructor sets it to
	 * null.
	 */
	public final NetworkResponseEx networkResponse;

	public VolleyError() {
		networkResponse = null;
	}

	public VolleyError(NetworkResponseEx response) {
		networkResponse = response;
	}

	public VolleyError(String exceptionMessage) {
		super(exceptionMessage);
		networkResponse = null;
	}

	public VolleyError(String exceptionMessage, Throwable reason) {
		super(exceptionMessage, reason);
		networkResponse = null;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
