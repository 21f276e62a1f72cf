/*
 * Drives RequestManagerEx end to end against a LocalServer, as an app would. It covers scaled
 * fetches, memory and disk caching, a target file, the no-cache and cache-only forms, video
 * thumbnails, cancellation and the cap on waiting requests. Each test gets a fresh manager and
 * server; setUp serves a 40×20 PNG at /wide.png, and at /held.png only once the gate latch opens.
 * Listeners record their single outcome in an Images object. Waiting goes through LocalServer,
 * which keeps running the main looper while it polls.
 */
package com.sohu.daylily.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.sohu.daylily.http.util.HttpSingletons;
import com.sohu.daylily.interfaces.IImageResponseListener;
import com.sohu.http.center.tools.CacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

/** Image requests through RequestManagerEx, as an app makes them. */
@RunWith(RobolectricTestRunner.class)
public class ImageRequestTest {
    /**
     * Stored in place of a bitmap when onFailure runs, so one reference can hold either outcome.
     */
    static final Object FAILED = "failed";

    /** Records the one outcome an image listener gets: the bitmap or FAILED. */
    static class Images implements IImageResponseListener {
        final AtomicReference<Object> result = new AtomicReference<Object>();

        @Override
        public void onSuccess(Bitmap bitmap, boolean isFromCache) {
            // compareAndSet from null makes any second callback, of either kind, fail the
            // assertion, so each listener is shown to be called at most once.
            assertTrue(result.compareAndSet(null, bitmap));
        }

        @Override
        public void onFailure() {
            assertTrue(result.compareAndSet(null, FAILED));
        }

        Bitmap await() throws Exception {
            // The cast throws ClassCastException if the outcome was FAILED, and null comes back if
            // nothing arrived within 10 s.
            return (Bitmap) LocalServer.await(result);
        }
    }

    private Application app;
    private LocalServer server;
    private RequestManagerEx manager;
    /**
     * Holds every /held.png response until a test or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Gives external storage 100000 blocks, all free and available, so disk caching has room
        // in every test.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        RequestManagerEx.initiate(app);
        manager = new RequestManagerEx();
        byte[] png = LocalServer.png(40, 20);
        server = new LocalServer().reply("/wide.png", 200, png).replyAfter(gate, "/held.png", png);
    }

    @After
    public void tearDown() {
        // Opening the gate first releases any handler thread still blocked on it before the server
        // stops.
        gate.countDown();
        server.stop();
    }

    /**
     * The disk file is named from the image request's cache key, which carries the size, so each
     * size of one url has its own file.
     */
    private static File diskFile(String url, int width, int height) {
        return CacheUtils.getImageFileForKey(RequestManagerEx.buildRequest(url, width, height).getCacheKey());
    }

    /**
     * Starts one 20×20 request per key against /held.png; the distinct k query keeps any two of
     * them from being equal.
     */
    private Images[] startHeld(String... keys) throws Exception {
        Images[] listeners = new Images[keys.length];
        for (int i = 0; i < keys.length; i++) {
            listeners[i] = new Images();
            manager.startImageRequestAsync(server.url("/held.png?k=" + keys[i]), 20, 20, listeners[i]);
        }
        return listeners;
    }

    /**
     * count matches by uri prefix, so hits for every k value add up.
     */
    private void awaitHits(final int hits) throws Exception {
        LocalServer.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.count("/held.png") >= hits;
            }
        });
    }

    @Test
    public void imageIsScaledDeliveredAndKeptInMemoryAndOnDisk() throws Exception {
        String url = server.url("/wide.png?t=cached");
        Images images = new Images();
        // The first request returns null because nothing is cached yet; the bitmap comes through
        // the listener.
        assertNull(manager.startImageRequestAsync(url, 20, 20, images));
        Bitmap bitmap = images.await();
        // The 40×20 PNG asked for at 20×20 comes back as 20×10, keeping its aspect ratio.
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
        // The repeat returns the same cached bitmap object at once, with no listener.
        assertSame(bitmap, manager.startImageRequestAsync(url, 20, 20, null));
        assertTrue(diskFile(url, 20, 20).exists());

        File file = new File(app.getFilesDir(), "pictures/wide.png");
        Images atFile = new Images();
        // The extra argument is a file path the image is written to; the later call with that path
        // returns the same bitmap.
        manager.startImageRequestAsync(server.url("/wide.png?t=file"), 30, 30, atFile, file.getPath());
        Bitmap saved = atFile.await();
        assertTrue(file.length() > 0);
        assertSame(saved, manager.startImageRequestAsync(server.url("/wide.png?t=file"), 30, 30, null,
                file.getPath()));
        // Two fetches in all, one per distinct url, show that both repeats came from cache.
        assertEquals(2, server.count("/wide.png"));
    }

    @Test
    public void noCacheFormStoresNothingAndFailuresReachOnFailure() throws Exception {
        String url = server.url("/wide.png?t=nocache");
        Images images = new Images();
        manager.startImageRequestAsyncNoCache(url, 20, 20, images);
        assertNotNull(images.await());
        String key = RequestManagerEx.buildRequest(url, 20, 20).getCacheKey();
        // Neither memory nor disk holds anything for the no-cache form.
        assertNull(HttpSingletons.getImageQueue().getCachedBitmap(key));
        assertFalse(diskFile(url, 20, 20).exists());

        Images missing = new Images();
        manager.startImageRequestAsync(server.url("/missing.png"), 20, 20, missing);
        // The JDK server answers a path with no context with 404, and that reaches onFailure.
        assertSame(FAILED, LocalServer.await(missing.result));
        // A hostless url and a negative width are passed the same listener. Afterwards no image
        // request is tracked, and the server has seen only the one no-cache fetch of /wide.png.
        manager.startImageRequestAsync("no-host.png", 20, 20, missing);
        manager.startImageRequestAsync(server.url("/wide.png?t=negative"), -1, 20, missing);
        assertTrue(manager.imageRequests.isEmpty());
        assertEquals(1, server.count("/wide.png"));
    }

    @Test
    public void cacheOnlyLooksInMemoryThenOnDiskAndNeverFetches() throws Exception {
        // A blank url, a negative width and an uncached url all return null.
        assertNull(manager.startImageRequestFromCacheOnly(" ", 8, 8));
        String url = "http://127.0.0.1:9/only.png";
        assertNull(manager.startImageRequestFromCacheOnly(url, -1, 8));
        assertNull(manager.startImageRequestFromCacheOnly(url, 8, 8));

        File file = diskFile(url, 8, 8);
        // Writes an 8×4 PNG straight into the disk cache file for the 8×8 key.
        FileOutputStream out = new FileOutputStream(file);
        out.write(LocalServer.png(8, 4));
        out.close();
        Bitmap fromDisk = manager.startImageRequestFromCacheOnly(url, 8, 8);
        assertEquals(4, fromDisk.getHeight());
        // Once the disk file is gone the same bitmap still comes back, so the disk read also
        // filled the memory cache.
        assertTrue(file.delete());
        assertSame(fromDisk, manager.startImageRequestFromCacheOnly(url, 8, 8));
    }

    @Test
    public void localVideoThumbnailIsMadeAndScaled() throws Exception {
        String path = new File(app.getFilesDir(), "clip.mp4").getAbsolutePath();
        // The shadow retriever reports a 64×48 clip of 2000 ms with a frame at 1000000 µs, which
        // is 1 s. Asked for at 32×32, the thumbnail comes back as 32×24.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Images images = new Images();
        manager.startLocalThumbnailRequestAsync(path, 32, 32, images);
        Bitmap thumbnail = images.await();
        assertEquals(32, thumbnail.getWidth());
        assertEquals(24, thumbnail.getHeight());
    }

    @Test
    public void cancelledImageRequestsCallNoListener() throws Exception {
        Images[] listeners = startHeld("a", "b");
        // Both requests must have reached the server before cancelling, so cancellation meets
        // requests in flight.
        awaitHits(2);
        manager.cancelImageRequest(server.url("/held.png?k=a"));
        manager.cancelAllImageRequest();
        // Opening the gate lets the held responses finish. The test then waits until neither url
        // is pending before checking that no listener ran.
        gate.countDown();
        final ImageCacheQueue queue = HttpSingletons.getImageQueue();
        final ImageRequest a = new ImageRequest(server.url("/held.png?k=a"));
        final ImageRequest b = new ImageRequest(server.url("/held.png?k=b"));
        LocalServer.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !queue.isPending(a) && !queue.isPending(b);
            }
        });
        assertNull(listeners[0].result.get());
        assertNull(listeners[1].result.get());
    }

    @Test
    public void pastTwentyWaitingTheOldestWaitingIsDroppedWithOnFailure() throws Exception {
        // Two held requests occupy the workers; awaitHits makes sure they are in flight before
        // more are queued.
        Images[] busy = startHeld("busy0", "busy1");
        awaitHits(2);
        String[] keys = new String[21];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "w" + i;
        }
        // Twenty-one more requests wait, one past twenty, so the oldest, w0, is dropped with
        // onFailure while w1 and the rest keep waiting.
        Images[] waiting = startHeld(keys);
        LocalServer.await(waiting[0].result);
        assertSame(FAILED, waiting[0].result.get());
        assertNull(waiting[1].result.get());

        // Once the gate opens every remaining request succeeds, the two busy ones included.
        gate.countDown();
        for (int i = 1; i < waiting.length; i++) {
            assertNotNull(waiting[i].await());
        }
        assertNotNull(busy[0].await());
        assertNotNull(busy[1].await());
    }
}
