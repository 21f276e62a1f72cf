package com.sohu.daylily.interfaces;

import com.sohu.daylily.http.NetworkResponseEx;

/**
 * 网络请求结果解析接口
 */
public interface IResultParserEx {
    /**
     * @param response 网络返回
     * @param json     按UTF-8解码的返回内容
     * @return 解析后的数据，为null时按失败处理
     */
    Object parse(NetworkResponseEx response, String json) throws Exception;
}
