/*
 * A parser that returns the UTF-8 decoded response text unchanged, so the listener receives a
 * String.
 */
package com.sohu.daylily.interfaces.impl;

import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.daylily.interfaces.IResultParserEx;

/**
 * 不做解析，直接返回解码后的字符串
 */
public class DoNothingParser implements IResultParserEx {
    @Override
    public Object parse(NetworkResponseEx response, String json) throws Exception {
        return json;
    }
}
