/*
 * Checks the image side piece by piece under Robolectric. It covers SohuImageView skipping repeat
 * bitmaps and fading new ones in, the disk cache trim in CacheUtils, ImageRequest keys and
 * equality, BoundedEvictingQueue order and eviction, the byte budget of BitmapLruCache, and when
 * ImageResultParser scales. Only the disk test touches shared state, the image cache directory,
 * which cacheFiles empties before laying out files of set sizes and ages.
 */
package com.sohu.daylily.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;

import com.sohu.daylily.http.util.BitmapLruCache;
import com.sohu.daylily.http.util.BoundedEvictingQueue;
import com.sohu.daylily.interfaces.EvictionListener;
import com.sohu.daylily.interfaces.impl.ImageResultParser;
import com.sohu.http.center.SohuImageView;
import com.sohu.http.center.tools.CacheUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The image view, the disk cache trim and the rules that image requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    /**
     * ARGB_8888 takes 4 bytes a pixel, so a 10×10 bitmap is 400 bytes, the unit of the cache
     * budget below.
     */
    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void imageViewShowsEachNewBitmapOnceAndFadesIn() {
        final AtomicInteger sets = new AtomicInteger();
        // Counts calls to setImageDrawable so the test can tell a skipped repeat from a redraw.
        SohuImageView view = new SohuImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                sets.incrementAndGet();
                super.setImageDrawable(drawable);
            }
        };
        // A null bitmap leaves the view with no drawable.
        view.setDisplayImage(null);
        assertNull(view.getDrawable());
        Bitmap first = bitmap(4, 4);
        view.setDisplayImage(first);
        // The same bitmap set twice sets the drawable only once.
        view.setDisplayImage(first);
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals(1, sets.get());

        Bitmap second = bitmap(4, 4);
        // The animated form puts the new bitmap as the second layer of a TransitionDrawable and
        // again skips the repeat, so the count reaches only 2.
        view.setDisplayImageInAnimation(second);
        view.setDisplayImageInAnimation(second);
        TransitionDrawable fade = (TransitionDrawable) view.getDrawable();
        assertSame(second, ((BitmapDrawable) fade.getDrawable(1)).getBitmap());
        assertEquals(2, sets.get());
    }

    private static File[] cacheFiles(long... sizes) throws Exception {
        File dir = CacheUtils.getImageCacheDir();
        // Empties the cache directory first so only these files count toward the trim.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        File[] files = new File[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            files[i] = new File(dir, "f" + i + CacheUtils.getImageFileExt());
            RandomAccessFile file = new RandomAccessFile(files[i], "rw");
            // setLength gives each file its size without writing data; the modified times rise by
            // 1 s per index, so f0 is the oldest.
            file.setLength(sizes[i]);
            file.close();
            files[i].setLastModified(1000000000000L + i * 1000L);
        }
        return files;
    }

    @Test
    public void diskTrimDeletesOldestFirstWhenFullOrShortOfSpace() throws Exception {
        CacheUtils.initiateDirectory(RuntimeEnvironment.getApplication());
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        // 7000 bytes in five files, with plenty of free space: nothing is removed.
        File[] files = cacheFiles(3000, 1000, 1000, 1000, 1000);
        CacheUtils.removeCacheIfNoSpaceLeft();
        for (File file : files) {
            assertTrue(file.exists());
        }

        // 60 MB, 45 MB and 1000 bytes: removing only the oldest, f0, is enough, so the size limit
        // lies above 45 MB and below the whole 105 MB.
        files = cacheFiles(60 << 20, 45 << 20, 1000);
        CacheUtils.removeCacheIfNoSpaceLeft();
        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());

        // With only 100 blocks free, the three oldest of five small files, f0 to f2, are removed
        // while f3 and f4 stay.
        ShadowStatFs.registerStats(storage, 100000, 100, 100);
        files = cacheFiles(1000, 1000, 1000, 1000, 1000);
        CacheUtils.removeCacheIfNoSpaceLeft();
        for (int i = 0; i < files.length; i++) {
            assertEquals(i >= 3, files[i].exists());
        }
    }

    @Test
    public void imageRequestKeysCarryTheSizeButEqualityIgnoresIt() {
        ImageRequest small = RequestManagerEx.buildRequest("http://h/i.png", 100, 80);
        // The int 2 gives the same query as the v=2 already in the url of large.
        small.addQueryParam("v", 2);
        ImageRequest large = RequestManagerEx.buildRequest("http://h/i.png?v=2", 200, 160);
        // The key puts #W and #H with the requested width and height in front of the url and its
        // query.
        assertEquals("#W100#H80http://h/i.png?v=2", small.getCacheKey());
        assertFalse(small.getCacheKey().equals(large.getCacheKey()));
        // Equality ignores size, so small and large are equal while their keys differ. A request
        // without the query is not equal.
        assertTrue(small.equals(large));
        assertFalse(small.equals(new ImageRequest("http://h/i.png")));
    }

    @Test
    public void boundedQueueIsLastInFirstOutAndEvictsTheOldest() {
        final List<String> evicted = new ArrayList<String>();
        // Capacity 2, with a listener that records each evicted item.
        BoundedEvictingQueue<String> queue = new BoundedEvictingQueue<String>(2,
                new EvictionListener<String>() {
                    @Override
                    public void onEvicted(String item) {
                        evicted.add(item);
                    }
                });
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        // add, like offer, returns true when full: c goes in, and the oldest, a, is evicted and
        // reported.
        assertTrue(queue.add("c"));
        assertEquals(2, queue.size());
        assertEquals("[a]", evicted.toString());
        assertFalse(queue.contains("a"));
        // poll returns the newest first, c then b, and null once the queue is empty.
        assertEquals("c", queue.poll());
        assertEquals("b", queue.poll());
        assertNull(queue.poll());
    }

    @Test
    public void bitmapCacheStaysWithinItsByteBudget() {
        // Room for three 400-byte bitmaps.
        BitmapLruCache cache = new BitmapLruCache(3 * 400);
        cache.putBitmap("a", bitmap(10, 10));
        cache.putBitmap("b", bitmap(10, 10));
        cache.putBitmap("c", bitmap(10, 10));
        // Reading a makes it recently used, so adding d evicts b, the least recently used.
        cache.getBitmap("a");
        cache.putBitmap("d", bitmap(10, 10));
        assertTrue(cache.size() <= 3 * 400);
        assertNull(cache.getBitmap("b"));
        assertTrue(cache.getBitmap("a") != null && cache.getBitmap("d") != null);
        cache.clearCache();
        assertEquals(0, cache.size());
    }

    @Test
    public void parserScalesOnlyWhenBothSizesArePositive() throws Exception {
        NetworkResponseEx png = new NetworkResponseEx(LocalServer.png(40, 20));
        // A 40×20 PNG asked for at 20×20 scales to 20×10.
        Bitmap scaled = (Bitmap) new ImageResultParser(RequestManagerEx.buildRequest("u", 20, 20))
                .parse(png, "");
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());
        // A zero height turns scaling off, and the image keeps its width of 40.
        Bitmap whole = (Bitmap) new ImageResultParser(RequestManagerEx.buildRequest("u", 20, 0))
                .parse(png, "");
        assertEquals(40, whole.getWidth());

        NetworkResponseEx parsed = new NetworkResponseEx(null);
        // When the response already carries parsed data, that 8×8 bitmap is used in place of the
        // null bytes and scaled to width 4.
        parsed.setParsedData(bitmap(8, 8));
        assertEquals(4, ((Bitmap) new ImageResultParser(RequestManagerEx.buildRequest("u", 4, 4))
                .parse(parsed, "")).getWidth());
    }
}
