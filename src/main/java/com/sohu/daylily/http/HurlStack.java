/*
 * Performs one request with HttpURLConnection and wraps the result in an Apache HttpResponse, so
 * BasicNetwork handles it like any other HttpStack. performRequest opens the URL with its query
 * string, sets a fixed connect timeout and the request's read timeout, sets the method and any
 * body through setMethod, layers the headers, writes the body, and then builds a BasicHttpResponse
 * whose entity streams the input or error stream. Every request property and doOutput has to be
 * set before getOutputStream or getResponseCode opens the connection.
 */
package com.sohu.daylily.http;

import com.sohu.daylily.http.error.AuthFailureError;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * An {@link HttpStack} based on {@link HttpURLConnection}.
 */
public class HurlStack implements HttpStack {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /** Same fixed connect timeout as {@link HttpClientStack}. */
    private static final int CONNECT_TIMEOUT_MS = 7000;

    @Override
    public HttpResponse performRequest(DaylilyRequest request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        URL url = new URL(request.getUrlWithQueryString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        // Read from the request on each call, so every retry attempt picks up whatever timeout the
        // request holds at that moment.
        connection.setReadTimeout(request.getReadTimeoutMs());
        // Keeps the platform's response cache out of the way; caching runs through cache entries
        // and conditional headers instead.
        connection.setUseCaches(false);
        connection.setDoInput(true);

        HttpEntity body = setMethod(connection, request);
        // As in HttpClientStack: request headers go on last, so they win over additionalHeaders
        // and over the Content-Type set by setMethod.
        applyHeaders(connection, additionalHeaders);
        applyHeaders(connection, request.getHeaderParams());
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                body.writeTo(out);
            } finally {
                out.close();
            }
        }

        // Sends the request and reads the status line if that has not happened yet.
        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            // -1 means no valid HTTP response could be read from the connection.
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        // The protocol version is fixed at HTTP/1.1 whatever the server answered.
        BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
                responseCode, connection.getResponseMessage());
        response.setEntity(entityFromConnection(connection, responseCode));
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection files its status line under a null key, which is skipped; a
            // repeated header is added once per value.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        return response;
    }

    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers == null)
            return;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * Sets the method as HttpClientStack.createRequest does. For POST and PUT it returns the body
     * to send (null if there is none) and sets its content type.
     */
    private static HttpEntity setMethod(HttpURLConnection connection, DaylilyRequest request)
            throws IOException {
        // An unknown method code ends in an unchecked IllegalStateException, which BasicNetwork's
        // catch blocks do not map.
        switch (request.getMethod()) {
        case DaylilyRequest.Method.GET:
            connection.setRequestMethod("GET");
            return null;
        case DaylilyRequest.Method.DELETE:
            connection.setRequestMethod("DELETE");
            return null;
        case DaylilyRequest.Method.POST:
            connection.setRequestMethod("POST");
            return bodyWithContentType(connection, request);
        case DaylilyRequest.Method.PUT:
            connection.setRequestMethod("PUT");
            return bodyWithContentType(connection, request);
        default:
            throw new IllegalStateException("Unknown request method.");
        }
    }

    private static HttpEntity bodyWithContentType(HttpURLConnection connection,
            DaylilyRequest request) {
        HttpEntity body = request.getBodyEntity();
        // The entity's own content type wins over the request's default; a StringEntity built with
        // "application/json" sends that type.
        Header contentType = body == null ? null : body.getContentType();
        connection.setRequestProperty(CONTENT_TYPE_HEADER,
                contentType != null ? contentType.getValue() : request.getBodyContentType());
        return body;
    }

    /**
     * The body of an error status (4xx, 5xx) comes from the error stream.
     */
    private static HttpEntity entityFromConnection(HttpURLConnection connection, int responseCode)
            throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        // For codes of 400 and above, getInputStream throws, so the body comes from the error
        // stream; that stream can be null when there is no body, and BasicNetwork then raises
        // ServerError.
        entity.setContent(responseCode >= 400 ? connection.getErrorStream()
                : connection.getInputStream());
        // The length is -1 when the server gave none.
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }
}
