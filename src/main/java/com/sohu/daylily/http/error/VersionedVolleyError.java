/*
 * Version error that adds only a serialVersionUID to its base.
 */
package com.sohu.daylily.http.error;

/**
 * 版本错误
 */

public class VersionedVolleyError extends VolleyError {
	private static final long serialVersionUID = 1L;
}
