/*
 * Manages an image and data cache under the app's external files directory and trims the image
 * cache when it grows too large or storage runs low. initiateDirectory must run first: it stores
 * the context and root directory, and until then the directory getters and getImageFileForKey
 * return null. Subdirectories are created lazily on first lookup. Cleanup sums file sizes, and
 * when a limit is crossed it deletes the oldest files first until roughly 40% of the total is
 * gone. An atomic flag keeps cleanup runs from overlapping.
 */
package com.sohu.http.center.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.android.sohu.sdk.common.toolbox.NetworkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheUtils {
    
    private static Context appContext;
    
    private static final int ONE_MEGABYTE = 1024 * 1024;

    /**
     * Stays null when external storage is unavailable, and every directory lookup then returns
     * null.
     */
    private static File rootCacheDir = null;

    private static final String DATA_CACHE_DIR_NAME = "DATACACHE";
    private static final String IMAGE_CACHE_DIR_NAME = "IMAGE";

    private static final int MIN_FREE_SPACE_BYTES = 20 * ONE_MEGABYTE;
    private static final int MAX_CACHE_SIZE_BYTES = 100 * ONE_MEGABYTE;

    private static final String IMAGE_FILE_EXT = ".ich";
    
    public static Context getContext() {
        return appContext;
    }

    public static File getRootCacheDir() {
        return rootCacheDir;
    }
    
    public static File getDataCacheDir() {
        return getCacheDir(DATA_CACHE_DIR_NAME);
    }

    public static File getImageCacheDir() {
        return getCacheDir(IMAGE_CACHE_DIR_NAME);
    }

    public static String getImageFileExt() {
        return IMAGE_FILE_EXT;
    }

    /**
     * Set by compareAndSet, so a second caller returns at once instead of waiting for the running
     * cleanup.
     */
    private static AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    /**
     * <p>
     * 当图片缓存超过上限或sdcard可用空间不足时，按最后修改时间从旧到新删除图片，
     * 直到删除量达到缓存大小的约40%。
     * </p>
     * <p>
     * 同一时间只允许一个清理过程执行。
     * </p>
     */
    public static void removeCacheIfNoSpaceLeft() {
        if (cleanupRunning.compareAndSet(false, true)) {
            try {
                final File cacheDir = getImageCacheDir();
                if (cacheDir == null) {
                	return;
                }
                File[] fileList = cacheDir.listFiles();
                if (fileList == null) {
                	return;
                }         
                
                // Only the top-level entries of the image directory are counted.
                int sum = 0;
                for (int i = 0; i < fileList.length; i++) {
                    sum += (int)(fileList[i].length());
                }
                HttpLog.debug("current image cache size is : " + sum);
                
                //删除部分
                if (sum > MAX_CACHE_SIZE_BYTES || MIN_FREE_SPACE_BYTES > getAvailableSpace()) {                    
                    // The target is 40% of the total plus one byte, so a 1000-byte cache must shed
                    // at least 401 bytes.
                    int bytesToRemove = (int) ((0.4 * sum) + 1);
                    
                    // Sorting oldest first means the least recently modified images go first.
                    Arrays.sort(fileList, new LastModifiedComparator());
                    
                    int removed = 0;
                    for (int i = 0; i < fileList.length; i++) {
                        // Length and time are read before the delete, because a deleted file no
                        // longer reports its size. A failed delete adds nothing to the removed
                        // total.
                        int fileLength = (int) fileList[i].length();
                        long lastModifyTime = fileList[i].lastModified();
                        if (fileList[i].delete()) {
                            removed += fileLength;
                            HttpLog.debug("file removed, lastModify time is:" + lastModifyTime);
                        }
                        // Stops as soon as the target is met. If every file is tried without
                        // reaching it, the loop simply ends and the remaining size is not logged.
                        if (removed >= bytesToRemove) {
                            
                            int left = 0;
                            File[] files  = cacheDir.listFiles();
                            for (int j = 0; j < files.length; j++) {
                                left += (int) files[j].length();
                            }
                            
                            HttpLog.debug("image cache size after delete is : " + left);
                            break;
                        }
                    }
                }
            } finally {
                // Runs in finally, so the early returns and any exception still clear the flag for
                // the next call.
                cleanupRunning.set(false);
            }
        }
    }

    private static class LastModifiedComparator implements Comparator<File> {

        /**
         * Orders files by ascending lastModified, so older files sort first and equal times
         * compare as 0.
         */
        public int compare(File file, File file2) {
            return compareByLastModified(file, file2);
        }

        public int compareByLastModified(final File file1, final File file2) {
            if (file1.lastModified() > file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() == file2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * 返回根缓存目录下的子目录，不存在时创建；根目录未初始化时返回null。
     */
    private static File getCacheDir(String name) {
        if (rootCacheDir == null) {
            return null;
        }
        
        File ret = new File(rootCacheDir, name);
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * Must be called before the other lookups. It keeps the context for getContext and isOnline.
     */
    public static void initiateDirectory(Context context) {
        appContext = context;
        rootCacheDir = getExternalCacheDir(context);
        if (rootCacheDir == null) {
            HttpLog.debug("sd card may not exists");
        } else if (!rootCacheDir.exists()) {
            rootCacheDir.mkdirs();
        }
    }
    
    protected static File getExternalCacheDir(final Context context) {
        // getExternalFilesDir(null) returns the app-specific external files directory, or null
        // when external storage is unavailable.
        final File extCacheDir = context.getExternalFilesDir(null);
        if (null == extCacheDir) {
            return null;
        }
        HttpLog.debug("externalFileDirs  is : " + extCacheDir.getAbsolutePath());
        if (!extCacheDir.exists()) {
            if (!extCacheDir.mkdirs()) {
                HttpLog.debug("Unable to create external cache directory");
                return null;
            }
        }
        return extCacheDir;
    }
    
    public static boolean isOnline() {
        return NetworkUtils.isOnline(appContext);
    }
    
    public static File getImageFileForKey(String key) {
        final File cacheDir = getImageCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The file name is derived from the key by FileUtils with the ".ich" extension, so a given
        // key always maps to the same path in the image directory.
        return new File(cacheDir, FileUtils.getFilenameForKey(key, IMAGE_FILE_EXT));
    }
    
    private static int getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free space is available blocks times block size on the external storage root, multiplied
        // as doubles before the cast.
        double sdAvailableSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        return (int) sdAvailableSize;
    }
}
