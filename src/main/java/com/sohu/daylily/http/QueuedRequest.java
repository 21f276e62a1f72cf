/*
 * Bundles one request with its response listener, result parser and optional cache listener as the
 * element type of the cache queues. Equality compares only the requests' URLs with query strings,
 * so contains and isActive match entries for the same URL whatever their listeners or parsers are.
 */
package com.sohu.daylily.http;

import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.daylily.interfaces.IDataResponseListener;
import com.sohu.daylily.interfaces.IResultParserEx;
import com.sohu.daylily.interfaces.impl.DoNothingParser;

public class QueuedRequest {


    private DaylilyRequest request;
    private IResultParserEx parser;
    private IDataResponseListener listener;

    public IDataCacheListener getCacheListener() {
        return cacheListener;
    }

    public void setCacheListener(IDataCacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    private IDataCacheListener cacheListener;
    public QueuedRequest(DaylilyRequest request, IDataResponseListener listener, IResultParserEx parser, IDataCacheListener cacheListener) {
        super();
        this.request = request;
        this.parser = parser;
        this.listener = listener;
        this.cacheListener = cacheListener;
    }

    public DaylilyRequest getRequest() {
        return request;
    }

    public void setRequest(DaylilyRequest request) {
        this.request = request;
    }

    /**
     * Lazily substitutes a DoNothingParser, so callers never get null.
     */
    public IResultParserEx getParser() {
        if (null == parser) {
            parser = new DoNothingParser();
        }
        return parser;
    }

    public void setParser(IResultParserEx parser) {
        this.parser = parser;
    }

    public IDataResponseListener getListener() {
        return listener;
    }

    public void setListener(IDataResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        // A null request or an empty URL on either side makes the objects unequal, even when an
        // object is compared with itself.
        QueuedRequest queuedRequest = (QueuedRequest) o;
        if (null == request || null == queuedRequest.request) {
            return false;
        }
        String requestUrl = request.getUrlWithQueryString();
        String otherUrl = queuedRequest.request.getUrlWithQueryString();
        if (StringUtils.isEmpty(requestUrl) || StringUtils.isEmpty(otherUrl)) {
            return false;
        }
        return requestUrl.equals(otherUrl);
    }
}
