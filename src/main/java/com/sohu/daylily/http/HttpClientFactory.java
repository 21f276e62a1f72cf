/*
 * Builds the Apache DefaultHttpClient used by HttpClientStack. It sets HTTP/1.1 with the request
 * encoding as the content charset, and a scheme registry that maps http on port 80 to plain
 * sockets and https on port 443 to a TrustAllSocketFactory over an empty key store of the default
 * type. A ThreadSafeClientConnManager lets one client serve several threads at once. When
 * NetworkProxy returns a host for the context, that host becomes the client's default proxy route.
 */
package com.sohu.daylily.http;

import android.content.Context;

import com.sohu.http.center.tools.NetworkProxy;

import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the {@link HttpClient} that {@link HttpClientStack} runs on.
 */
public class HttpClientFactory {

    /**
     * A client on a thread-safe connection manager: http on plain sockets, https on
     * {@link TrustAllSocketFactory}, and the WAP proxy of the current access point, if any.
     */
    public static HttpClient createHttpClient(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, DaylilyRequest.ENCODING);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));

        DefaultHttpClient client = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, registry), params);
        HttpHost proxy = NetworkProxy.createProxyHost(context);
        // Null means no proxy, and the client connects directly.
        if (proxy != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return client;
    }

    private static TrustAllSocketFactory createSslSocketFactory() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before use; loading with null stream and password gives an
            // empty store.
            trustStore.load(null, null);
            return new TrustAllSocketFactory(trustStore);
        } catch (Exception e) {
            // The checked key store exceptions are wrapped, so createHttpClient needs no throws
            // clause.
            throw new IllegalStateException("Cannot create the https socket factory", e);
        }
    }
}
