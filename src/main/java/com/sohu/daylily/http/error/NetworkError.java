/*
 * Network-level failure that carries either an underlying cause or the network response received.
 */
package com.sohu.daylily.http.error;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * 网络异常
 * 
 */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
	public NetworkError() {
	}

	public NetworkError(Throwable cause) {
		super(cause);
	}

	public NetworkError(NetworkResponseEx response) {
		super(response);
	}
}
