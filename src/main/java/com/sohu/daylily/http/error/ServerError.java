/*
 * Server-side failure, built with or without the network response that reported it.
 */
package com.sohu.daylily.http.error;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * 服务异常
 * 
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
	public ServerError(NetworkResponseEx response) {
		super(response);
	}

	public ServerError() {
		super();
	}
}
