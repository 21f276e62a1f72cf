/*
 * Network error for a missing connection, optionally wrapping the underlying cause.
 */
package com.sohu.daylily.http.error;

/**
 * 连接异常
 * 
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}
