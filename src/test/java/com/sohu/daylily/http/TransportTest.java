/*
 * Robolectric tests for the HTTP layer: a real HttpClientStack against a LocalServer, the proxy
 * and https setup that HttpClientFactory derives from the active network, NetworkProxy's
 * access-point table, TrustAllManager, and BasicNetwork's mapping of statuses and exceptions to
 * errors. ScriptedStack replaces the network so BasicNetwork's retries and conditional headers can
 * be counted and inspected without sockets. setActiveNetwork changes the shadowed
 * ConnectivityManager, so each proxy check sets it before creating a client or asking for a proxy.
 * The trust test changes process-wide HTTPS state and puts the previous factory back.
 */
package com.sohu.daylily.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sohu.daylily.cache.Cache;
import com.sohu.daylily.http.error.AuthFailureError;
import com.sohu.daylily.http.error.NoConnectionError;
import com.sohu.daylily.http.error.ServerError;
import com.sohu.daylily.http.error.VolleyError;
import com.sohu.daylily.http.util.TrustAllManager;
import com.sohu.http.center.tools.NetworkProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The stacks, BasicNetwork's error mapping, the WAP proxy and the TLS trust. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * PEM certificate parsed in trustChecksGoToThePlatformStore, where both trust checks are
     * expected to return false for it.
     */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBjTCCATOgAwIBAgIUC7/ERQM0EW16fxnGAce3Iap8IJowCgYIKoZIzj0EAwIw\n"
            + "GzEZMBcGA1UEAwwQc2VsZi1zaWduZWQudGVzdDAgFw0yNjEyMTYxMzA0MDVaGA8y\n"
            + "MTI2MTEyMjEzMDQwNVowGzEZMBcGA1UEAwwQc2VsZi1zaWduZWQudGVzdDBZMBMG\n"
            + "ByqGSM49AgEGCCqGSM49AwEHA0IABPChHn7rA0hVavRObAeaHpTyShIgaxsiWnqR\n"
            + "pIbO6OND7wHKYXgvch6bTSwKZn7w6IJ46ZDqaZIgGNcJG0I4bm+jUzBRMB0GA1Ud\n"
            + "DgQWBBSiKZGg23AHuk6Ke7JY23T9UY40HTAfBgNVHSMEGDAWgBSiKZGg23AHuk6K\n"
            + "e7JY23T9UY40HTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIHYy\n"
            + "lmL1gqlKuTbsG5NL7lJ2dAX+X5N4up++cPKI6qDkAiEAsFwrohb0u67DJ8WVlKiB\n"
            + "94UaEnCMrfqsFhkkh3br1to=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Robolectric's application, used as the Context for client creation and proxy lookup and to
     * reach the shadowed ConnectivityManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** An HttpStack that answers each attempt with the given status, or throws the given error. */
    private static class ScriptedStack implements HttpStack {
        /**
         * Status given to each built response; never used when error is set.
         */
        final int status;
        /**
         * When non-null it is thrown on every attempt, before any response is built.
         */
        final IOException error;
        /**
         * Raised once per performRequest call, so a test can count how many attempts BasicNetwork
         * made, retries included.
         */
        int attempts;
        /**
         * Headers from the most recent attempt, kept so a test can check the conditional headers
         * BasicNetwork adds from a cache entry.
         */
        Map<String, String> lastHeaders;

        ScriptedStack(int status, IOException error) {
            this.status = status;
            this.error = error;
        }

        @Override
        public HttpResponse performRequest(DaylilyRequest request, Map<String, String> headers)
                throws IOException {
            attempts++;
            lastHeaders = headers;
            if (error != null) {
                throw error;
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
            // A body of "body" plus the status, e.g. "body404", lets a test confirm that the error
            // carries the response bytes.
            response.setEntity(new ByteArrayEntity(("body" + status).getBytes()));
            return response;
        }
    }

    /**
     * Runs a single fetch that must fail and returns the VolleyError; a fetch that returns
     * normally ends the test with an AssertionError.
     */
    private static VolleyError failure(ScriptedStack stack, DaylilyRequest request) {
        try {
            new BasicNetwork(stack).fetch(request);
        } catch (VolleyError e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    /**
     * GET to port 9 on the loopback address; with a ScriptedStack no connection is opened. The
     * authFailures test shows that retries = 1 yields two attempts.
     */
    private static DaylilyRequest request(int retries) {
        DaylilyRequest request = new DaylilyRequest("http://127.0.0.1:9/x", DaylilyRequest.Method.GET);
        request.setRetryPolicy(new DefaultRetryPolicy(100, retries, 1f));
        return request;
    }

    /**
     * Installs a mobile NetworkInfo whose extra info is the access point name and whose connected
     * flag is given; NetworkProxy reads both.
     */
    private void setActiveNetwork(String apn, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected);
        shadowOf(info).setExtraInfo(apn);
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    /**
     * Each of the four methods carries a query, a header and an entity parameter through a real
     * HttpClient; the hits are then checked in send order.
     */
    @Test
    public void httpClientStackSendsAllFourMethods() throws Exception {
        LocalServer server = new LocalServer().reply("/api", 200, "ok".getBytes());
        try {
            Network network = new BasicNetwork(
                    new HttpClientStack(HttpClientFactory.createHttpClient(app)));
            int[] methods = { DaylilyRequest.Method.GET, DaylilyRequest.Method.POST,
                    DaylilyRequest.Method.PUT, DaylilyRequest.Method.DELETE };
            for (int method : methods) {
                DaylilyRequest request = new DaylilyRequest(server.url("/api"), method);
                request.addQueryParam("q", "1");
                request.addHeaderParam("X-Id", "7");
                request.addEntityStringParam("k", "v");
                NetworkResponseEx response = network.fetch(request);
                assertEquals(200, response.statusCode);
                assertEquals("ok", new String(response.data, "UTF-8"));
            }
            String[] names = { "GET", "POST", "PUT", "DELETE" };
            for (int i = 0; i < names.length; i++) {
                LocalServer.Hit hit = server.hits.get(i);
                assertEquals(names[i], hit.method);
                // The query parameter lands in the URI for every method, including POST and PUT.
                assertEquals("/api?q=1", hit.uri);
                assertEquals("7", hit.headers.getFirst("X-Id"));
                // Only POST (i = 1) and PUT (i = 2) send the form body "k=v&"; GET and DELETE send
                // an empty body although the entity parameter was added.
                assertEquals(i == 1 || i == 2 ? "k=v&" : "", hit.body);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The proxy is fixed when a client is created, so after switching to "cmnet" only a newly
     * created client shows no DEFAULT_PROXY.
     */
    @Test
    public void httpClientUsesTheWapProxyAndTrustAllSocketFactory() {
        setActiveNetwork("cmwap", true);
        HttpClient client = HttpClientFactory.createHttpClient(app);
        assertEquals(new HttpHost("10.0.0.172", 80),
                client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
        assertTrue(client.getConnectionManager().getSchemeRegistry().getScheme("https")
                .getSocketFactory() instanceof TrustAllSocketFactory);
        setActiveNetwork("cmnet", true);
        assertNull(HttpClientFactory.createHttpClient(app).getParams()
                .getParameter(ConnRoutePNames.DEFAULT_PROXY));
    }

    @Test
    public void wapAccessPointsMapToTheirProxies() {
        // Rows of access point name and expected proxy host, null meaning no proxy; "UNIWAP" shows
        // the match ignores case, and the last row covers a null name.
        String[][] table = { { "cmwap", "10.0.0.172" }, { "UNIWAP", "10.0.0.172" },
                { "3gwap", "10.0.0.172" }, { "ctwap", "10.0.0.200" }, { "cmnet", null },
                { null, null } };
        for (String[] row : table) {
            setActiveNetwork(row[0], true);
            HttpHost proxy = NetworkProxy.createProxyHost(app);
            // row[0] is the failure message, so a failing row names its access point.
            assertEquals(row[0], row[1], proxy == null ? null : proxy.getHostName());
            if (proxy != null) {
                assertEquals(80, proxy.getPort());
            }
        }
        // A proxy-mapped access point on a disconnected network gives no proxy; so does a missing
        // active network or a null context.
        setActiveNetwork("cmwap", false);
        assertNull(NetworkProxy.createProxyHost(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertNull(NetworkProxy.createProxyHost(app));
        assertNull(NetworkProxy.createProxyHost(null));
    }

    @Test
    public void trustChecksGoToThePlatformStore() throws Exception {
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes("US-ASCII")));
        TrustAllManager manager = new TrustAllManager();
        // Both checks refuse the self-signed certificate and the accepted issuers are not empty.
        assertFalse(manager.isServerTrusted(new X509Certificate[] { selfSigned }));
        assertFalse(manager.isClientTrusted(new X509Certificate[] { selfSigned }));
        assertTrue(manager.getAcceptedIssuers().length > 0);

        // installTrustAll replaces the JVM-wide HttpsURLConnection default, so the previous
        // factory is saved and set back to keep other tests unaffected.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustAllManager.installTrustAll();
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }

    @Test
    public void basicNetworkMapsStatusesToErrors() throws Exception {
        // A 2xx status such as 204 returns normally with its status code.
        assertEquals(204, new BasicNetwork(new ScriptedStack(204, null)).fetch(request(0)).statusCode);

        // A 404 becomes a ServerError that keeps the status and the body bytes.
        VolleyError server = failure(new ScriptedStack(404, null), request(0));
        assertTrue(server instanceof ServerError);
        assertEquals(404, server.networkResponse.statusCode);
        assertArrayEquals("body404".getBytes(), server.networkResponse.data);
        // A ConnectException from the stack becomes a NoConnectionError.
        assertTrue(failure(new ScriptedStack(0, new ConnectException()), request(0))
                instanceof NoConnectionError);

        // The same 304 stack is used twice: without a cache entry the 304 is a ServerError; with
        // one, fetch returns a not-modified response holding the cached data, and lastHeaders then
        // shows the second call's headers.
        ScriptedStack notModified = new ScriptedStack(304, null);
        assertTrue(failure(notModified, request(0)) instanceof ServerError);
        Cache.Entry entry = new Cache.Entry();
        entry.data = "old".getBytes();
        entry.etag = "e";
        NetworkResponseEx response = new BasicNetwork(notModified)
                .fetch(request(0).setCacheEntry(entry));
        assertTrue(response.notModified);
        assertArrayEquals(entry.data, response.data);
        // The entry's etag becomes If-None-Match; with no last-modified value set on the entry,
        // If-Modified-Since is not sent.
        assertEquals("e", notModified.lastHeaders.get("If-None-Match"));
        assertFalse(notModified.lastHeaders.containsKey("If-Modified-Since"));
    }

    @Test
    public void authFailuresAreRetriedUpToThePolicyAndServerErrorsNot() {
        // 401 and 403 are both retried: request(1) gives two attempts before AuthFailureError.
        for (int status : new int[] { 401, 403 }) {
            ScriptedStack auth = new ScriptedStack(status, null);
            assertTrue(failure(auth, request(1)) instanceof AuthFailureError);
            assertEquals(2, auth.attempts);
        }
        // A 500 fails at once: one attempt even though request(3) would allow retries.
        ScriptedStack server = new ScriptedStack(500, null);
        failure(server, request(3));
        assertEquals(1, server.attempts);
    }

    @Test
    public void createRequestSendsNoBodyWithoutParamsAndRefusesUnknownMethods() throws Exception {
        // POST and PUT with no entity parameters get no entity, yet still carry the request's body
        // Content-Type header.
        for (int method : new int[] { DaylilyRequest.Method.POST, DaylilyRequest.Method.PUT }) {
            DaylilyRequest empty = new DaylilyRequest("http://h/p", method);
            HttpUriRequest bare = HttpClientStack.createRequest(empty, null);
            assertNull(((HttpEntityEnclosingRequest) bare).getEntity());
            assertEquals(empty.getBodyContentType(), bare.getFirstHeader("Content-Type").getValue());
        }
        try {
            // 9 is not one of the four method constants used above, so createRequest throws
            // IllegalStateException.
            HttpClientStack.createRequest(new DaylilyRequest("http://h/p", 9), null);
            fail("unknown method");
        } catch (IllegalStateException expected) {
        }
    }
}
