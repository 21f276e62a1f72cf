/*
 * Checks under Robolectric, one rule per test, the pieces a data request rests on. These are how a
 * DaylilyRequest builds its query string, form body and cache key; when a NetworkResponseEx counts
 * as expired; and how QueuedRequest equality decides what ImageCacheQueue calls pending. It also
 * checks that DataCacheQueue still serves a request enqueued while its workers are idle, and how
 * ByteArrayPool and PooledByteArrayOutputStream reuse and grow buffers. Only the worker test talks
 * to a LocalServer, and it waits through the Outcome helper of DataRequestTest.
 */
package com.sohu.daylily.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sohu.daylily.http.util.BoundedEvictingQueue;
import com.sohu.daylily.http.util.ByteArrayPool;
import com.sohu.daylily.http.util.PooledByteArrayOutputStream;
import com.sohu.daylily.interfaces.impl.DoNothingParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that data requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Builds a GET request with one parameter whose value holds a space, an ampersand and a
     * non-ASCII letter, so each assertion can see how the value is encoded.
     */
    private static DaylilyRequest withParam(String url) {
        DaylilyRequest request = new DaylilyRequest(url, DaylilyRequest.Method.GET);
        request.addQueryParam("q", "a b&ü");
        return request;
    }

    @Test
    public void queryStringJoinsWithTheRightSeparatorAndEncodes() {
        // The url is trimmed and gets '?' when it has no query, '&' when it has one, and no
        // doubled '&' after a trailing one. The value is form-encoded in UTF-8: the space as '+',
        // '&' as %26 and ü as its two bytes %C3%BC.
        assertEquals("http://h/p?q=a+b%26%C3%BC", withParam(" http://h/p ").getUrlWithQueryString());
        assertEquals("http://h/p?x=1&q=a+b%26%C3%BC", withParam("http://h/p?x=1").getUrlWithQueryString());
        assertEquals("http://h/p?x=1&q=a+b%26%C3%BC", withParam("http://h/p?x=1&").getUrlWithQueryString());

        DaylilyRequest request = withParam("http://h/p");
        // A null value still yields the name with an empty value rather than dropping the pair.
        request.addQueryParam("empty", (String) null);
        assertTrue(request.getUrlWithQueryString().contains("empty="));
        request.clearQueryParams();
        assertEquals("http://h/p", request.getUrlWithQueryString());
        // With no parameters left, the cache key equals the plain url.
        assertEquals("http://h/p", request.getCacheKey());
        // A null url gives an empty string, not an exception.
        assertEquals("", new DaylilyRequest(null, DaylilyRequest.Method.GET).getUrlWithQueryString());
    }

    @Test
    public void formBodyIsUrlEncodedUnlessAnEntityIsSet() throws Exception {
        DaylilyRequest request = new DaylilyRequest("http://h/p", DaylilyRequest.Method.POST);
        // Before any parameter is added, a POST has no body, entity or headers; all three are
        // null, not empty.
        assertNull(request.getBody());
        assertNull(request.getBodyEntity());
        assertNull(request.getHeaders());
        request.addEntityStringParam("name", "x y");
        // getBody keeps a trailing '&' after the pair while the entity text has none, so the two
        // forms differ by that one byte.
        assertArrayEquals("name=x+y&".getBytes(), request.getBody());
        assertEquals("name=x+y", EntityUtils.toString(request.getBodyEntity()));

        StringEntity entity = new StringEntity("raw");
        // An explicit entity replaces the form entity, but getBody still returns the form bytes.
        request.setEntity(entity);
        assertSame(entity, request.getBodyEntity());
        assertArrayEquals("name=x+y&".getBytes(), request.getBody());
    }

    @Test
    public void responseExpiresAfterItsIntervalInEitherDirection() {
        NetworkResponseEx response = new NetworkResponseEx("x".getBytes());
        // A response that was never given a save time counts as expired.
        assertTrue("never saved", response.isExpired());
        // The interval is given as 60 against offsets of 30000 ms and 61000 ms: 30 s old is still
        // fresh, 61 s old is expired.
        response.setValidInterval(60);
        response.setSaveTime(System.currentTimeMillis() - 30000);
        assertFalse(response.isExpired());
        response.setSaveTime(System.currentTimeMillis() - 61000);
        assertTrue(response.isExpired());
        // A save time 61 s ahead of now also counts as expired.
        response.setSaveTime(System.currentTimeMillis() + 61000);
        assertTrue(response.isExpired());
    }

    @Test
    public void queuedRequestsMatchByUrlAndQueryAndMakeARequestPending() {
        DaylilyRequest a = withParam("http://h/p");
        QueuedRequest queued = new QueuedRequest(a, null, null, null);
        // Two QueuedRequests with the same url and query are equal; the same url without the query
        // parameter is not.
        assertTrue(queued.equals(new QueuedRequest(withParam("http://h/p"), null, null, null)));
        assertFalse(queued.equals(new QueuedRequest(new DaylilyRequest("http://h/p", 0), null, null, null)));
        QueuedRequest blank = new QueuedRequest(new DaylilyRequest("", 0), null, null, null);
        // An empty url makes a QueuedRequest unequal even to itself, and one with a null request
        // equals nothing, so neither can ever match a pending check.
        assertFalse(blank.equals(blank));
        assertFalse(new QueuedRequest(null, null, null, null).equals(queued));
        assertFalse(queued.equals(null));

        ImageCacheQueue queue = new ImageCacheQueue();
        ImageRequest small = RequestManagerEx.buildRequest("http://h/i.png", 10, 10);
        assertFalse(queue.isPending(small));
        // Writes straight into requestQueue to make the request pending without starting a fetch.
        queue.requestQueue.offer(new QueuedRequest(small, null, null, null));
        // Pending follows that equality, so the same url at another size counts as pending while
        // another url does not.
        assertTrue(queue.isPending(RequestManagerEx.buildRequest("http://h/i.png", 50, 50)));
        assertFalse(queue.isPending(RequestManagerEx.buildRequest("http://h/j.png", 10, 10)));
    }

    @Test
    public void aRequestEnqueuedWhileBothWorkersFindTheQueueEmptyIsServed() throws Exception {
        final CountDownLatch bothIdle = new CountDownLatch(2);
        final CountDownLatch release = new CountDownLatch(1);
        // createQueue is overridden so that poll, on finding the queue empty, counts down bothIdle
        // and then blocks on release. This holds both workers at the moment they saw an empty
        // queue.
        DataCacheQueue queue = new DataCacheQueue(RuntimeEnvironment.getApplication()) {
            @Override
            protected void createQueue() {
                requestQueue = new BoundedEvictingQueue<QueuedRequest>(QUEUE_CAPACITY) {
                    @Override
                    public QueuedRequest poll() {
                        QueuedRequest next = super.poll();
                        if (next == null) {
                            bothIdle.countDown();
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                        return next;
                    }
                };
            }
        };
        // Two requests with no listener or parser go in first; the test then waits until two polls
        // have come back empty.
        queue.enqueue(new DaylilyRequest("http://h/a", 0), null, null);
        queue.enqueue(new DaylilyRequest("http://h/b", 0), null, null);
        assertTrue(bothIdle.await(10, TimeUnit.SECONDS));
        LocalServer server = new LocalServer().reply("/late", 200, "served".getBytes());
        DataRequestTest.Outcome outcome = new DataRequestTest.Outcome();
        // This request arrives while both workers sit inside poll after it returned null. The
        // assertion below passes only if one of them still picks it up once released.
        queue.enqueue(new DaylilyRequest(server.url("/late"), 0), outcome, new DoNothingParser());
        release.countDown();
        assertEquals("served", outcome.await());
        server.stop();
    }

    @Test
    public void byteArrayPoolReusesTheSmallestFitAndTrimsTheOldest() throws Exception {
        // A pool with a limit of 100; the buffer sizes below are chosen against it.
        ByteArrayPool pool = new ByteArrayPool(100);
        byte[] small = new byte[20];
        byte[] large = new byte[60];
        pool.returnBuf(large);
        pool.returnBuf(small);
        // getBuf(10) returns the smallest held buffer that fits, 20 before 60, and takes it out of
        // the pool, so the next call gets the 60.
        assertSame(small, pool.getBuf(10));
        assertSame(large, pool.getBuf(10));
        // With the pool empty, a request for 30 gets a new array of exactly 30.
        assertEquals(30, pool.getBuf(30).length);

        // A 101-byte buffer is over the limit on its own and does not stay. Then 60 plus 50 makes
        // 110, over 100, so the older 60 is trimmed: getBuf(40) finds the newer 50 and getBuf(55)
        // no longer gets the 60.
        pool.returnBuf(new byte[101]);
        pool.returnBuf(large);
        byte[] newer = new byte[50];
        pool.returnBuf(newer);
        assertSame(newer, pool.getBuf(40));
        assertNotSame(large, pool.getBuf(55));

        // The stream starts at size 0 and must grow across writes of 300 and then 400 bytes while
        // keeping their order.
        PooledByteArrayOutputStream out = new PooledByteArrayOutputStream(pool, 0);
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        out.write(data, 0, 300);
        out.write(data, 300, 400);
        assertArrayEquals(data, out.toByteArray());
    }
}
