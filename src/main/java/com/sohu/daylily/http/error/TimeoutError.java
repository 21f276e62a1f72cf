package com.sohu.daylily.http.error;

/**
 * 异常的错误类
 * 
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
