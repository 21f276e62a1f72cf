/*
 * Reads and saves a request's cached data on a worker thread, returning a CacheReturnData from a
 * load and storing a network response on save.
 */
package com.sohu.daylily.interfaces;

import com.sohu.daylily.http.DaylilyRequest;
import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.http.center.CacheReturnData;

/**
 * 缓存回调接口，负责缓存数据的读取和保存，在工作线程中调用
 */
public interface IDataCacheListener {
    CacheReturnData loadLocalDataAsync(DaylilyRequest request);

    void saveDataAsync(DaylilyRequest request, NetworkResponseEx networkResponse);
}
