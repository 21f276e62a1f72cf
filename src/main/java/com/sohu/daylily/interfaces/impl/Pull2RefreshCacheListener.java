/*
 * Always reports a cache miss on load, so every request goes to the network, while saving is
 * inherited from DefaultCacheListener and still writes the cache.
 */
package com.sohu.daylily.interfaces.impl;

import com.sohu.daylily.http.DaylilyRequest;
import com.sohu.http.center.CacheReturnData;
import com.sohu.http.center.tools.HttpLog;

public class Pull2RefreshCacheListener extends DefaultCacheListener {
    @Override
    public CacheReturnData loadLocalDataAsync(DaylilyRequest request) {
        HttpLog.debug(request, "use Pull2RefreshCacheListener to get data: data is not success");
        CacheReturnData cacheReturnData = new CacheReturnData();
        cacheReturnData.setSuccess(false);
        return cacheReturnData;
    }
}
