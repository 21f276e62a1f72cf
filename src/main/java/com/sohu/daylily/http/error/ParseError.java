/*
 * Error for response data of the wrong type, holding either the raw response or the cause.
 */
package com.sohu.daylily.http.error;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * 错误的数据类型导致的异常
 */
@SuppressWarnings("serial")
public class ParseError extends VolleyError {
	public ParseError() {
	}

	public ParseError(NetworkResponseEx response) {
		super(response);
	}

	public ParseError(Throwable cause) {
		super(cause);
	}
}
