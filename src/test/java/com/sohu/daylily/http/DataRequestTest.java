/*
 * Drives RequestManagerEx end to end against LocalServer, a local server with fixed replies, a
 * counting route and a gated slow route. setUp gives every test a fresh manager and server, and
 * tearDown opens the gate before stopping the server so a handler held on /slow can return.
 * Outcome records the one callback a listener gets and whether it ran on the main thread. The
 * tests check what the server received (server.hits, in order of arrival), the mapping of failures
 * to ErrorType, disk cache expiry and offline fallback, sync calls, cancellation, retry counts and
 * conditional 304 handling.
 */
package com.sohu.daylily.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sohu.daylily.cache.Cache;
import com.sohu.daylily.http.util.HttpSingletons;
import com.sohu.daylily.interfaces.IDataResponseListener;
import com.sohu.daylily.interfaces.IResultParserEx;
import com.sohu.daylily.interfaces.RequestListener;
import com.sohu.daylily.interfaces.impl.DefaultCacheListener;
import com.sohu.daylily.interfaces.impl.Pull2RefreshCacheListener;
import com.sohu.http.center.ErrorType;
import com.sohu.http.center.tools.CacheUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data requests through RequestManagerEx, as an app makes them. */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {
    /**
     * Compared with assertSame, so only this exact object counts as a cancel; a body that reads
     * "cancelled" would not.
     */
    static final Object CANCELLED = "cancelled";

    /** Records the one outcome a listener gets: the data, the ErrorType or CANCELLED. */
    static class Outcome implements IDataResponseListener {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        /**
         * Volatile because the callback writes these fields on one thread and the test reads them
         * on another.
         */
        volatile boolean fromCache;
        volatile boolean onMainThread;

        @Override
        public void onSuccess(Object data, boolean isFromCache) {
            fromCache = isFromCache;
            set(data);
        }

        @Override
        public void onFailure(ErrorType error) {
            set(error);
        }

        @Override
        public void onCancelled() {
            set(CANCELLED);
        }

        private void set(Object value) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // Fails on a second callback; a success with null data leaves the reference null, so
            // await keeps waiting.
            assertTrue("called once", result.compareAndSet(null, value));
        }

        Object await() throws Exception {
            return LocalServer.await(result);
        }
    }

    /**
     * Upper-cases the body so a test can tell parsed output from raw text: "pong" becomes "PONG".
     */
    static final IResultParserEx UPPER_CASE = new IResultParserEx() {
        @Override
        public Object parse(NetworkResponseEx response, String text) {
            return text.toUpperCase();
        }
    };

    private Application app;
    private LocalServer server;
    private RequestManagerEx manager;
    /**
     * Each hit on /versioned answers v1, v2 and so on, so the reply shows how many times the
     * server was reached.
     */
    private final AtomicInteger version = new AtomicInteger();
    /**
     * Holds /slow until it is counted down; one count opens it for good.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Initiated before each new manager, as an app does once at start-up.
        RequestManagerEx.initiate(app);
        manager = new RequestManagerEx();
        server = new LocalServer().reply("/echo", 200, "pong".getBytes("UTF-8"))
                .reply("/broken", 500, "down".getBytes("UTF-8"))
                .route("/versioned", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        LocalServer.send(exchange, 200, ("v" + version.incrementAndGet()).getBytes());
                    }
                }).replyAfter(gate, "/slow", "late".getBytes());
    }

    @After
    public void tearDown() {
        // The gate opens before the server stops, so no handler stays blocked on it.
        gate.countDown();
        server.stop();
    }

    /**
     * A null parser or cache listener is allowed; with a null parser the raw text comes back, as
     * "pong" below shows.
     */
    private Outcome async(DaylilyRequest request, IResultParserEx parser,
            DefaultCacheListener cacheListener) {
        Outcome outcome = new Outcome();
        manager.startDataRequestAsync(request, outcome, parser, cacheListener);
        return outcome;
    }

    private DaylilyRequest get(String path) {
        return new DaylilyRequest(server.url(path), DaylilyRequest.Method.GET);
    }

    @Test
    public void initiateMakesCacheFoldersAndWiresTheQueues() {
        // The data and image cache folders must lie under the app's external files folder.
        String root = app.getExternalFilesDir(null).getPath();
        assertTrue(CacheUtils.getDataCacheDir().isDirectory());
        assertTrue(CacheUtils.getImageCacheDir().isDirectory());
        assertTrue(CacheUtils.getDataCacheDir().getPath().startsWith(root));
        BasicNetwork network = (BasicNetwork) HttpSingletons.getRequestQueue().network;
        // The data queue runs on HurlStack, so the tests that follow exercise HurlStack through
        // BasicNetwork.
        assertTrue(network.httpStack instanceof HurlStack);
        assertTrue(HttpSingletons.getImageQueue().network instanceof BasicNetwork);
        // The thumbnail queue uses VideoThumbnailFetcher instead of BasicNetwork.
        assertTrue(HttpSingletons.getThumbnailQueue().network instanceof VideoThumbnailFetcher);
    }

    @Test
    public void asyncRequestsCarryTheirParamsHeadersAndBodies() throws Exception {
        DaylilyRequest get = get("/echo?fixed=1");
        get.addQueryParam("page", 2);
        get.addHeaderParam("X-Token", "t1");
        Outcome got = async(get, UPPER_CASE, null);
        assertEquals("PONG", got.await());
        assertFalse(got.fromCache);
        assertTrue(got.onMainThread);
        LocalServer.Hit hit = server.hits.get(0);
        assertEquals("GET", hit.method);
        // Added query params come after any query already in the URL: "/echo?fixed=1" plus page 2
        // gives "/echo?fixed=1&page=2".
        assertEquals("/echo?fixed=1&page=2", hit.uri);
        assertEquals("t1", hit.headers.getFirst("X-Token"));

        DaylilyRequest post = new DaylilyRequest(server.url("/echo"), DaylilyRequest.Method.POST);
        post.addEntityStringParam("name", "a b");
        assertEquals("pong", async(post, null, null).await());
        assertEquals("POST", server.hits.get(1).method);
        // Form encoding turns the space into a plus: "a b" is sent as "name=a+b".
        assertEquals("name=a+b", server.hits.get(1).body);
        assertTrue(server.hits.get(1).headers.getFirst("Content-Type")
                .startsWith("application/x-www-form-urlencoded"));

        DaylilyRequest put = new DaylilyRequest(server.url("/echo"), DaylilyRequest.Method.PUT);
        // The entity's own content type is the one sent, as HurlStack prefers it over the
        // request's default.
        put.setEntity(new StringEntity("{\"k\":1}", "application/json", "UTF-8"));
        async(put, null, null).await();
        assertEquals("PUT", server.hits.get(2).method);
        assertEquals("{\"k\":1}", server.hits.get(2).body);
        assertTrue(server.hits.get(2).headers.getFirst("Content-Type").startsWith("application/json"));

        async(new DaylilyRequest(server.url("/echo"), DaylilyRequest.Method.DELETE), null, null).await();
        assertEquals("DELETE", server.hits.get(3).method);
    }

    @Test
    public void asyncFailuresReachOnFailure() throws Exception {
        // Blank, hostless and null URLs each fail before any network work; result.get() is read
        // without await, so the failure must already be recorded.
        for (String bad : new String[] { " ", "no-host/path", null }) {
            Outcome outcome = async(new DaylilyRequest(bad, DaylilyRequest.Method.GET), null, null);
            assertSame("at once", ErrorType.ERROR_CLIENT_PARAM_INVALID, outcome.result.get());
        }
        // The 500 from /broken maps to ERROR_DEFAULT_NET_FAILED.
        assertSame(ErrorType.ERROR_DEFAULT_NET_FAILED, async(get("/broken"), null, null).await());
        // A server started and then stopped leaves a URL with nothing listening, so the connection
        // fails.
        LocalServer gone = new LocalServer();
        String unserved = gone.url("/echo");
        gone.stop();
        assertSame(ErrorType.ERROR_DEFAULT_NET_FAILED,
                async(new DaylilyRequest(unserved, DaylilyRequest.Method.GET), null, null).await());
        // Finished and failed requests must not stay in the manager's list.
        assertTrue(manager.dataRequests.isEmpty());
    }

    @Test
    public void diskCacheServesWithinExpiryStaleWhenOfflineAndRefreshesAfterOrOnPull() throws Exception {
        // The 1100 ms sleep below is what moves this listener's entry past its expiry.
        DefaultCacheListener oneSecond = new DefaultCacheListener(1);
        assertEquals("v1", async(get("/versioned"), null, oneSecond).await());
        Outcome cached = async(get("/versioned"), null, oneSecond);
        assertEquals("v1", cached.await());
        assertTrue(cached.fromCache);
        // Only the first call reached the server; the second came from the disk cache.
        assertEquals(1, server.hits.size());

        Thread.sleep(1100);
        ConnectivityManager connectivity = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the expired entry is still served, marked as from cache.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Outcome stale = async(get("/versioned"), null, oneSecond);
        assertEquals("v1", stale.await());
        assertTrue(stale.fromCache);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the expired entry is refetched and the server answers v2.
        Outcome refreshed = async(get("/versioned"), null, oneSecond);
        assertEquals("v2", refreshed.await());
        assertFalse(refreshed.fromCache);
        // The pull-to-refresh listener skips the cache and fetches v3, which is then saved: the
        // next call with oneSecond returns v3 while the hit count stays at 3.
        Outcome pulled = async(get("/versioned"), null, new Pull2RefreshCacheListener());
        assertEquals("v3", pulled.await());
        assertFalse(pulled.fromCache);
        assertEquals("v3", async(get("/versioned"), null, oneSecond).await());
        // Three hits, for v1, v2 and v3; every cached answer stayed off the server.
        assertEquals(3, server.hits.size());
    }

    @Test
    public void syncRequestReturnsTheBodyFromNetOrCacheAndNullOnFailure() {
        DefaultCacheListener cache = new DefaultCacheListener();
        assertEquals("v1", manager.startDataRequestSync(get("/versioned"), cache));
        // The second call is answered by the cache, and the third has no cache listener, so it
        // reaches the server and gets v2.
        assertEquals("v1", manager.startDataRequestSync(get("/versioned"), cache));
        assertEquals("v2", manager.startDataRequestSync(get("/versioned")));
        // An invalid URL, a 500 and a request cancelled in advance each return null.
        assertNull(manager.startDataRequestSync(new DaylilyRequest("", DaylilyRequest.Method.GET)));
        assertNull(manager.startDataRequestSync(get("/broken")));
        DaylilyRequest cancelled = get("/echo");
        manager.cancelDataRequest(cancelled);
        assertNull(manager.startDataRequestSync(cancelled));
        // The two /versioned hits; the cancelled /echo request never reached the server.
        assertEquals(2, server.count("/versioned") + server.count("/echo"));
    }

    @Test
    public void cancelledDataRequestsGetOnCancelledOnly() throws Exception {
        DaylilyRequest first = get("/echo?n=1");
        Outcome one = async(first, null, null);
        Outcome two = async(get("/echo?n=2"), null, null);
        manager.cancelDataRequest(first);
        // One request is cancelled directly and the other by cancelAllRequest; each must get
        // onCancelled and nothing else.
        manager.cancelAllRequest();
        assertSame(CANCELLED, one.await());
        assertSame(CANCELLED, two.await());

        final AtomicReference<Object> sync = new AtomicReference<Object>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                String body = manager.startDataRequestSync(get("/slow"));
                sync.set(body == null ? CANCELLED : body);
            }
        };
        thread.start();
        // Waits until the server has the request, so the cancel below hits a fetch in flight.
        while (server.count("/slow") == 0) {
            Thread.sleep(5);
        }
        manager.cancelAllDataRequest();
        // The gate opens only after the cancel, so the sync call must return null even though the
        // server then sends "late".
        gate.countDown();
        thread.join(10000);
        assertSame(CANCELLED, sync.get());
    }

    @Test
    public void requestListenerHearsOnceWhenTheFetchEnds() throws Exception {
        final AtomicInteger finished = new AtomicInteger();
        RequestListener listener = new RequestListener() {
            @Override
            public void onRequestFinished(DaylilyRequest request) {
                finished.incrementAndGet();
            }
        };
        // setRequestListener returns the request, and the listener counts once per fetch, for a
        // success here and for a failure next.
        async(get("/echo").setRequestListener(listener), null, null).await();
        assertEquals(1, finished.get());
        async(get("/broken").setRequestListener(listener), null, null).await();
        assertEquals(2, finished.get());
    }

    @Test
    public void readTimeoutIsRetriedAsThePolicySaysThenFails() throws Exception {
        DaylilyRequest request = get("/slow");
        assertTrue(request.getRetryPolicy() instanceof DefaultRetryPolicy);
        // A 200 ms timeout, 2 retries and a 0.5 multiplier give attempts at 200, 300 and 450 ms,
        // all held by the gate, so the fetch fails.
        request.setRetryPolicy(new DefaultRetryPolicy(200, 2, 0.5f));
        assertSame(ErrorType.ERROR_DEFAULT_NET_FAILED, async(request, null, null).await());
        // Three hits: the first attempt plus the two retries.
        assertEquals(3, server.count("/slow"));
    }

    @Test
    public void cacheEntryMakesAConditionalRequestAnd304GivesItsData() throws Exception {
        server.route("/conditional", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // 304 is sent only when the etag matches and a date was sent as well.
                boolean same = "\"e1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                        && exchange.getRequestHeaders().getFirst("If-Modified-Since") != null;
                LocalServer.send(exchange, same ? 304 : 200, same ? null : "new".getBytes());
            }
        });
        Cache.Entry entry = new Cache.Entry();
        entry.data = "kept".getBytes("UTF-8");
        entry.etag = "\"e1\"";
        // A time in milliseconds, sent as the date asserted at the end of the test.
        entry.serverDate = 1000000000000L;
        IResultParserEx notModified = new IResultParserEx() {
            @Override
            public Object parse(NetworkResponseEx response, String text) {
                return text + ":" + response.notModified;
            }
        };
        // The entry adds conditional headers, the server answers 304, and the cached "kept" bytes
        // arrive with notModified true.
        assertEquals("kept:true", async(get("/conditional").setCacheEntry(entry), notModified, null).await());
        // Without an entry no conditional headers go out, so the server sends 200 with "new".
        assertEquals("new:false", async(get("/conditional"), notModified, null).await());
        // hits.get(0) is the conditional request, so this checks how addCacheHeaders formatted the
        // entry's server date.
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT",
                server.hits.get(0).headers.getFirst("If-Modified-Since"));
    }
}
