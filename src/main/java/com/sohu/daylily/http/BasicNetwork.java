/*
 * Fetches a request over an HttpStack and turns status codes and IO failures into VolleyErrors,
 * retrying as the request's RetryPolicy allows. fetch marks the start, runs fetchWithRetries and
 * calls request.finish in a finally block, so finish runs whether a response returns or an error
 * is thrown. Each pass of the retry loop rebuilds conditional headers from the request's cache
 * entry, performs the request, and then returns, throws, or loops again after
 * attemptRetryOnException has let the policy grow its timeout. Response bodies are read through
 * buffers borrowed from this instance's ByteArrayPool.
 */
package com.sohu.daylily.http;

import com.sohu.daylily.cache.Cache;
import com.sohu.daylily.http.error.AuthFailureError;
import com.sohu.daylily.http.error.NoConnectionError;
import com.sohu.daylily.http.error.ServerError;
import com.sohu.daylily.http.error.TimeoutError;
import com.sohu.daylily.http.error.VolleyError;
import com.sohu.daylily.http.util.ByteArrayPool;
import com.sohu.daylily.http.util.PooledByteArrayOutputStream;
import com.sohu.http.center.tools.HttpLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * A {@link Network} that performs requests over an {@link HttpStack}, with retries as the request's
 * {@link RetryPolicy} says.
 */
public class BasicNetwork implements Network {

    /** Bytes kept by the pool of read buffers. */
    private static final int DEFAULT_POOL_SIZE = 4096;

    /** Size of the buffer each read fills. */
    private static final int READ_BUFFER_SIZE = 1024;

    /**
     * Protected, so code in the same package can check which stack a network runs on.
     */
    protected final HttpStack httpStack;

    /**
     * Shared by every fetch on this network; entityToBytes borrows one read buffer per body and
     * hands it back.
     */
    protected final ByteArrayPool pool = new ByteArrayPool(DEFAULT_POOL_SIZE);

    public BasicNetwork(HttpStack httpStack) {
        this.httpStack = httpStack;
    }

    /**
     * Notifies the request's listener once, when the fetch ends with data or with an error.
     */
    @Override
    public NetworkResponseEx fetch(DaylilyRequest request) throws VolleyError {
        request.addMarker("network-fetch-start");
        try {
            return fetchWithRetries(request);
        } finally {
            // In finally, so the end marker and the listener call happen on success and on every
            // thrown VolleyError alike.
            request.finish("network-fetch-end");
        }
    }

    /**
     * The loop ends only by a return or a throw; when attemptRetryOnException returns normally,
     * the next pass makes a fresh attempt.
     */
    private NetworkResponseEx fetchWithRetries(DaylilyRequest request) throws VolleyError {
        // Read once, so every attempt sends the same conditional headers.
        Cache.Entry entry = request.getCacheEntry();
        while (true) {
            HttpResponse httpResponse = null;
            byte[] responseContents = null;
            // Starts as an empty map so the IOException branch has headers to pass on even when
            // the failure came before convertHeaders ran.
            Map<String, String> responseHeaders = new HashMap<String, String>();
            try {
                Map<String, String> headers = new HashMap<String, String>();
                addCacheHeaders(headers, entry);
                httpResponse = httpStack.performRequest(request, headers);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                responseHeaders = convertHeaders(httpResponse.getAllHeaders());

                // A 304 with a cache entry hands back the cached bytes with notModified set; a 304
                // without an entry lies outside 200–299 and ends as a ServerError below.
                if (statusCode == HttpStatus.SC_NOT_MODIFIED && entry != null) {
                    return new NetworkResponseEx(statusCode, entry.data, responseHeaders, true);
                }

                HttpEntity entity = httpResponse.getEntity();
                // No entity gives an empty array, so an error response still carries non-null
                // contents.
                responseContents = entity != null ? entityToBytes(entity) : new byte[0];
                // Non-2xx codes are thrown as IOException so that the catch below, which has
                // httpResponse, maps them: 500 becomes ServerError, while 401 or 403 is retried as
                // an auth failure.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException("Unexpected response code " + statusCode);
                }
                return new NetworkResponseEx(statusCode, responseContents, responseHeaders, false);
            } catch (SocketTimeoutException e) {
                attemptRetryOnException("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                attemptRetryOnException("connection", request, new TimeoutError());
            } catch (IOException e) {
                // No response means performRequest itself failed before any status arrived; this
                // is thrown at once, without a retry.
                if (httpResponse == null) {
                    throw new NoConnectionError(e);
                }
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpLog.debug(request, "unexpected response code " + statusCode);
                NetworkResponseEx networkResponse = new NetworkResponseEx(statusCode,
                        responseContents, responseHeaders, false);
                if (statusCode == HttpStatus.SC_UNAUTHORIZED
                        || statusCode == HttpStatus.SC_FORBIDDEN) {
                    attemptRetryOnException("auth", request, new AuthFailureError(networkResponse));
                } else {
                    throw new ServerError(networkResponse);
                }
            }
        }
    }

    /**
     * Lets the request's retry policy decide: it grows the timeout, or rethrows the error once the
     * retries are used up.
     */
    private static void attemptRetryOnException(String logPrefix, DaylilyRequest request,
            VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // Taken before retry grows it, so the marker logs the timeout the failed attempt used;
        // with DefaultRetryPolicy(200, 2, 0.5f), attempts run at 200, 300 and 450 ms, and the
        // third failure is rethrown.
        int oldTimeout = retryPolicy.getCurrentTimeout();
        try {
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(logPrefix + "-timeout-giveup [timeout=" + oldTimeout + "]");
            throw e;
        }
        request.addMarker(logPrefix + "-retry [timeout=" + oldTimeout + "]");
    }

    /**
     * Conditional request headers from a cached entry, so an unchanged resource answers 304.
     */
    private static void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // Without an entry, the request goes out unconditional.
        if (entry == null) {
            return;
        }
        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }
        // Only a positive server date is sent; DateUtils formats it as an RFC 1123 GMT date, for
        // example 1000000000000L becomes "Sun, 09 Sep 2001 01:46:40 GMT".
        if (entry.serverDate > 0) {
            headers.put("If-Modified-Since", DateUtils.formatDate(new Date(entry.serverDate)));
        }
    }

    /**
     * Reads the entity into a byte[] through buffers taken from the pool.
     */
    private byte[] entityToBytes(HttpEntity entity) throws IOException, ServerError {
        PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(pool,
                (int) entity.getContentLength());
        byte[] buffer = null;
        try {
            InputStream in = entity.getContent();
            // A null content stream is reported as a ServerError rather than read.
            if (in == null) {
                throw new ServerError();
            }
            buffer = pool.getBuf(READ_BUFFER_SIZE);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            try {
                // Releases the connection back to the client's connection manager.
                entity.consumeContent();
            } catch (IOException e) {
                HttpLog.debug("Error occured when calling consumingContent");
            }
            // In finally, so the borrowed buffer goes back to the pool even when reading fails.
            pool.returnBuf(buffer);
            bytes.close();
        }
    }

    /**
     * Repeated header names collapse: a later value overwrites an earlier one, so of two headers
     * with the same name only the last survives.
     */
    private static Map<String, String> convertHeaders(Header[] headers) {
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
