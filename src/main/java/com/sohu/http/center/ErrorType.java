package com.sohu.http.center;

/**
 * 请求失败的错误类型
 */
public enum ErrorType {
    /** 请求参数不合法，如url为空或没有host */
    ERROR_CLIENT_PARAM_INVALID,
    /** 网络或服务端错误，或数据解析失败 */
    ERROR_DEFAULT_NET_FAILED
}
