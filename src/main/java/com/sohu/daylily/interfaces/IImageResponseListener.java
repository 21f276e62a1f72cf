package com.sohu.daylily.interfaces;

import android.graphics.Bitmap;

/**
 * 用于图片请求的回调接口
 *
 *
 */
public interface IImageResponseListener {
    /**
     * 网络返回或者返回图片本地缓存时回调
     * @param bitmap.网络最新返回或本地缓存的图片。不会为空，一直空的话会跑onFailure
     * @param isFromCache true代表返回的图片是从本地缓存获取到的
     */
    void onSuccess(Bitmap bitmap, boolean isFromCache);

    void onFailure();
}
