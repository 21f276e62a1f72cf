/*
 * Callback contract for a network request: parsed data with a cache flag, a failure type, or a
 * cancellation.
 */
package com.sohu.daylily.interfaces;

import com.sohu.http.center.ErrorType;

/**
 * 网络接口回调接口
 *
 *
 */
public interface IDataResponseListener
{
    void onSuccess(Object responseData,boolean isFromCache);//成功回调，responseData为解析过后的数据

    void onFailure(ErrorType error);//失败返回，由于后台失败(如404,code非200)或内部错误引起的failure

    void onCancelled();//主动取消
}
