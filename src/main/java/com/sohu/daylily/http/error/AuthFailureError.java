package com.sohu.daylily.http.error;

import android.content.Intent;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * 认证失败错误, 即用户名密码验证错误的应用场景<br>
 * Error indicating that there was an authentication failure when performing a
 * Request.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {

	/** An intent for the UI to resolve the error. */
	private Intent resolutionIntent;

	public AuthFailureError() {
	}

	/**
	 * Only this constructor sets the intent. Every other constructor leaves it null.
	 */
	public AuthFailureError(Intent resolutionIntent) {
		this.resolutionIntent = resolutionIntent;
	}

	public AuthFailureError(NetworkResponseEx response) {
		super(response);
	}

	public AuthFailureError(String exceptionMessage) {
		super(exceptionMessage);
	}

	public AuthFailureError(String exceptionMessage, Exception reason) {
		super(exceptionMessage, reason);
	}

	public Intent getResolutionIntent() {
		return resolutionIntent;
	}

	@Override
	public String getMessage() {
		// A resolution intent replaces any stored message with a fixed prompt. Without one, the
		// message given at construction is returned.
		if (resolutionIntent != null) {
			return "User needs to (re)enter credentials.";
		}
		return super.getMessage();
	}
}
