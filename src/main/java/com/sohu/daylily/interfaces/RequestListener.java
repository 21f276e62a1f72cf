/*
 * Callback told when a request's network fetch ends, whether it succeeded or failed.
 */
package com.sohu.daylily.interfaces;

import com.sohu.daylily.http.DaylilyRequest;

/**
 * 网络请求结束（成功或失败）时的回调接口
 */
public interface RequestListener {
    void onRequestFinished(DaylilyRequest request);
}
